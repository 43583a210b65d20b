/*
 * Starts the compositor's main in this JVM with solid-color images and finds its window and render
 * thread. It drives the window by calling the canvas's key listeners, samples what the canvas
 * paints, then closes the window and waits for the render thread. Compositor's static flags carry
 * over between tests, so start resets them before each run.
 */
package rensaro.compositor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs main as a user starts it and reads what its window paints; needs a display. */
public class WindowTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	
	Frame frame;
	Canvas canvas;
	Thread render;
	
	/**
	 * Writes a 40x30 solid-color PNG and returns its path for use as a command-line argument.
	 */
	String image( int rgb ) throws Exception {
		BufferedImage img = new BufferedImage( 40, 30, BufferedImage.TYPE_INT_RGB );
		for( int i=0; i<40*30; ++i ) img.setRGB( i % 40, i / 40, rgb );
		File file = tmp.newFile();
		ImageIO.write( img, "png", file );
		return file.getPath();
	}
	
	void start( String... args ) throws Exception {
		Compositor.goah = true;
		Compositor.trippy = false;
		Compositor.disco = false;
		Compositor.main( args );
		// Only displayable frames count, so a window already closed by an earlier test is not
		// picked up.
		for( Frame f : Frame.getFrames() ) {
			if( f.isDisplayable() && "TESTME.1ST".equals( f.getTitle() ) ) frame = f;
		}
		canvas = (Canvas)frame.getComponent( 0 );
		for( Thread t : Thread.getAllStackTraces().keySet() ) {
			// The render thread is recognised as the thread whose class is nested inside
			// Compositor.
			if( t.getClass().getEnclosingClass() == Compositor.class ) render = t;
		}
	}
	
	void press( int keyCode ) {
		// Calling the listeners directly bypasses focus and the event queue, so keys take effect
		// on the test thread at once.
		KeyEvent e = new KeyEvent( canvas, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED );
		for( KeyListener l : canvas.getKeyListeners() ) l.keyPressed( e );
	}
	
	/** Lets the render loop draw some frames, then returns the RGB the canvas paints. */
	int shown() throws Exception {
		// With a repaint interval of 5 the render loop redraws many times during this pause.
		Thread.sleep( 200 );
		BufferedImage shot = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_RGB );
		Graphics g = shot.getGraphics();
		// Painting into a 1x1 image keeps only the top-left pixel; the mask drops alpha.
		canvas.paint( g );
		g.dispose();
		return shot.getRGB( 0, 0 ) & 0xFFFFFF;
	}
	
	void close() throws Exception {
		// Dispatched the same way as a user closing the window; the join allows the render thread
		// up to 5 s to stop.
		frame.dispatchEvent( new WindowEvent( frame, WindowEvent.WINDOW_CLOSING ) );
		render.join( 5000 );
	}
	
	@Test
	public void oneLightPulsesAndFollowsTheKeysUntilClosed() throws Exception {
		start( "-trippy", "-repaint-interval", "5", image( 0xC86432 ) );
		// The canvas takes the image's size.
		assertEquals( new Dimension( 40, 30 ), canvas.getSize() );
		assertTrue( Compositor.trippy );
		Set<Integer> seen = new HashSet<Integer>();
		for( int i=0; i<3; ++i ) seen.add( shown() );
		assertTrue( "pulses", seen.size() > 1 );
		
		// Key 0 toggles light 0, so two presses go off, then back to full.
		press( KeyEvent.VK_0 );
		assertEquals( "off", 0, shown() );
		press( KeyEvent.VK_0 );
		assertEquals( "full", 0xC86432, shown() );
		press( KeyEvent.VK_5 );
		// With one image there is no light 5, so key 5 changes nothing.
		assertEquals( "no such light", 0xC86432, shown() );
		press( KeyEvent.VK_D );
		// 0xC86432 is (200,100,50); disco halves green and blue to give (200,50,25).
		assertEquals( "disco tints light 0 red", 0xC83219, shown() );
		press( KeyEvent.VK_D );
		assertEquals( 0xC86432, shown() );
		press( KeyEvent.VK_T );
		assertFalse( Compositor.trippy );
		
		close();
		assertFalse( frame.isDisplayable() );
		assertFalse( render.isAlive() );
	}
	
	@Test
	public void moreThanFourLightsAreDimmedAndAnUnreadableLaterImageIsLeftOut() throws Exception {
		String light = image( 0x3C3C3C );
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		// An unreadable image that is not the first is only reported on stderr and main carries
		// on, so stderr is captured here.
		System.setErr( new PrintStream( err, true ) );
		try {
			start( "-disco", "-repaint-interval", "5", light, "no-such-image.png", light, light, light );
		} finally {
			System.setErr( stderr );
		}
		assertTrue( err.toString().contains( "Error loading no-such-image.png" ) );
		// Each present light is pressed twice, which leaves it on; key 1 is skipped because light
		// 1 has no image.
		for( int key : new int[] { KeyEvent.VK_0, KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4 } ) {
			press( key );
			press( key );
		}
		// Each light is 2/3 of 60, or half that where disco leaves a channel out: lights 0 and 3
		// are red, 2 blue and 4 green; light 1 has no image.
		assertEquals( 0x786464, shown() );
		close();
	}
}
