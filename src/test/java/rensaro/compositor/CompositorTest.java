/*
 * Drives Compositor directly with tiny PNGs written to a temporary folder. It checks how recompose
 * sums each buffer scaled by its per-channel factors into outBuffer as opaque ARGB, clamps
 * negatives, and spills red overflow into green and blue. It also checks how toBufferedImage
 * copies rows into a smaller image.
 */
package rensaro.compositor;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompositorTest
{
	/**
	 * A fresh folder for each test, deleted afterwards.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	
	/** Writes a 2x1 PNG with the given two RGB pixels and loads it as buffer bufferId. */
	void load( Compositor comp, int bufferId, int left, int right ) throws Exception {
		BufferedImage img = new BufferedImage( 2, 1, BufferedImage.TYPE_INT_RGB );
		img.setRGB( 0, 0, left );
		img.setRGB( 1, 0, right );
		File file = tmp.newFile();
		ImageIO.write( img, "png", file );
		comp.loadImage( bufferId, file );
	}
	
	@Test
	public void addsBuffersWithTheirFactorsIntoAnOpaqueOutput() throws Exception {
		Compositor comp = new Compositor( 2, 1, 3 );
		load( comp, 0, 0x642814, 0x000000 );
		load( comp, 1, 0x0A141E, 0x0A141E );
		load( comp, 2, 0xFFFFFF, 0xFFFFFF );
		// Pixel 0 traced: (100,40,20)*(1,0.5,0.25) = (100,20,5), plus (10,20,30)*1, plus white*0,
		// gives (110,40,35), i.e. 0x6E2823.
		comp.setColor( 0, 1, 0.5f, 0.25f );
		comp.setColor( 1, 1, 1, 1 );
		comp.setColor( 2, 0, 0, 0 );
		comp.recompose();
		// A second pass starts from black again rather than adding onto the first.
		comp.recompose();
		assertEquals( 0xFF6E2823, comp.outBuffer[0] );
		assertEquals( 0xFF0A141E, comp.outBuffer[1] );
	}
	
	@Test
	public void overflowSpillsIntoTheOtherChannelsAndNegativeLightClampsToZero() throws Exception {
		Compositor comp = new Compositor( 2, 1, 2 );
		load( comp, 0, 0x000000, 0x32FA00 );
		load( comp, 1, 0x963232, 0x646464 );
		comp.setColor( 0, -1, -1, -1 );
		comp.setColor( 1, 2, 2, 2 );
		comp.recompose();
		// r=300, g=b=100: r clamps to 255, g and b get (300-255)/2 each.
		assertEquals( 0xFFFF7A7A, comp.outBuffer[0] );
		// Pixel 1: (50,250,0)*-1 + (100,100,100)*2 = (150,-50,200), and the negative green becomes
		// 0 without taking anything from the other channels.
		assertEquals( 0xFF9600C8, comp.outBuffer[1] );
	}
	
	@Test
	public void aSmallerImageGetsTheTopLeftWithRowsAligned() {
		// outBuffer holds width*height = 6 pixels, filled with their own index.
		Compositor comp = new Compositor( 3, 2, 1 );
		for( int i=0; i<6; ++i ) comp.outBuffer[i] = 0xFF000000 | i;
		BufferedImage bi = new BufferedImage( 2, 2, BufferedImage.TYPE_INT_ARGB );
		comp.toBufferedImage( bi );
		// Row 1 of the image starts at outBuffer[3], so rows follow the output width of 3, not the
		// image width of 2.
		assertEquals( 0xFF000003, bi.getRGB( 0, 1 ) );
		assertEquals( 0xFF000004, bi.getRGB( 1, 1 ) );
	}
}
