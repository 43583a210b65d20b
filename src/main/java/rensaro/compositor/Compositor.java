/*
 * Blends several same-sized images as coloured light layers into one ARGB pixel array, and shows
 * the result in an animated window. main parses options and sizes a Compositor from the first
 * image. It then starts a thread that, on each pass, sets every layer's per-channel intensity from
 * a sine wave, recomposes, copies the pixels into a shared BufferedImage under a lock on that
 * image, and asks for a repaint. Key presses change per-layer states and mode flags, which the
 * thread reads on its next pass; the loop ends once closing the window clears goah.
 */
package rensaro.compositor;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Keeps a bunch of 32-bit ARGB buffers (plus their brightnesses).
 * Quickly recomposes them into another 32-bit ARGB buffer.
 */
public class Compositor
{
	public final int w, h;
	/**
	 * Three floats per layer, red, green and blue, starting at index bufferId*3; they start at
	 * zero, so a layer adds nothing until setColor is called.
	 */
	public final float[] intensities;
	/**
	 * Each buffer is w*h pixels, row-major, with row y starting at y*w.
	 */
	public final int[][] buffers;
	public final int[] outBuffer;
	
	public Compositor( int w, int h, int bufferCount ) {
		this.w = w;
		this.h = h;
		outBuffer = new int[w*h];
		buffers = new int[bufferCount][w*h];
		intensities = new float[bufferCount*3];
	}
	
	public void setColor( int bufferId, float r, float g, float b ) {
		assert bufferId >= 0;
		assert bufferId < buffers.length;
		intensities[(bufferId * 3) + 0] = r;
		intensities[(bufferId * 3) + 1] = g;
		intensities[(bufferId * 3) + 2] = b;
	}
	
	public void loadImage( int bufferId, File file ) throws IOException {
		assert bufferId >= 0;
		assert bufferId < buffers.length;
		BufferedImage img = ImageIO.read(file);
		if( img == null ) throw new IOException( "Unsupported image format: " + file );
		// Reads the top-left w by h region with scanline stride w, so pixel layout matches the
		// other buffers.
		img.getRGB(0, 0, w, h, buffers[bufferId], 0, w);
	}
	
	/**
	 * Truncates toward zero inside range, for example 12.9 gives 12, while 300.7 gives 255 and -4
	 * gives 0.
	 */
	protected final static int clamp255( float i ) {
		if( i < 0 ) return 0;
		if( i > 0xFF ) return 0xFF;
		return (int)i;
	}
	
	/**
	 * Adds a scaled layer pixel to the running pixel; the alpha of both inputs is ignored and the
	 * result is always opaque.
	 */
	protected final static int add( int orig, int add, float rFact, float gFact, float bFact ) {
		final float r = ((orig >> 16) & 0xFF) + ((add >> 16) & 0xFF) * rFact;
		final float g = ((orig >>  8) & 0xFF) + ((add >>  8) & 0xFF) * gFact;
		final float b = ((orig      ) & 0xFF) + ((add      ) & 0xFF) * bFact;
		
		float r2 = r;
		float g2 = g;
		float b2 = b;
		
		// A channel over 255 spills half its excess into each other channel, so bright light
		// bleeds toward white: red 200 plus 200 at factor 1 gives 400, adding 72.5 to green and
		// blue. Spill is measured from the unspilled r, g, b, so it never cascades.
		if( r > 0xFF ) { g2 += (r-0xFF)/2; b2 += (r-0xFF)/2; }
		if( g > 0xFF ) { r2 += (g-0xFF)/2; b2 += (g-0xFF)/2; }
		if( b > 0xFF ) { r2 += (b-0xFF)/2; g2 += (b-0xFF)/2; }
		
		return
			0xFF000000 |
			(clamp255(r2) << 16) |
			(clamp255(g2) <<  8) |
			(clamp255(b2) <<  0);
	}
	
	public void recompose() {
		// Resets to opaque black so each call builds the frame from scratch; layers whose three
		// factors are all zero are then skipped.
		for( int i=w*h-1; i>=0; --i ) outBuffer[i] = 0xFF000000;
		for( int l=buffers.length-1; l>=0; --l ) {
			float rFact = intensities[(l*3)+0];
			float gFact = intensities[(l*3)+1];
			float bFact = intensities[(l*3)+2];
			if( rFact == 0 & gFact == 0 & bFact == 0 ) continue;
			for( int i=w*h-1; i>=0; --i ) {
				outBuffer[i] = add( outBuffer[i], buffers[l][i], rFact, gFact, bFact );
			}
		}
	}
	
	public void toBufferedImage( BufferedImage bi ) {
		int minW = Math.min(w,bi.getWidth());
		int minH = Math.min(h,bi.getHeight());
		// Copies only the overlapping area, keeping stride w so rows stay aligned when the target
		// is narrower.
		bi.setRGB(0, 0, minW, minH, outBuffer, 0, w);
	}
	
	/**
	 * Increments and wraps at max; with max 3 the states run 0, 1, 2, 0.
	 */
	protected final static int cycle( int current, int max ) {
		++current;
		return (current >= max ? 0 : current); 
	}
	
	/**
	 * State 0 turns the light off, 1 holds it at onVal, and any other state uses the animated
	 * defaultVal.
	 */
	protected final static float override( int state, float onVal, float defaultVal ) {
		if( state == 0 ) return 0;
		if( state == 1 ) return onVal;
		return defaultVal;
	}
	
	/**
	 * Volatile because the main, AWT event and render threads all read or write these flags.
	 */
	static volatile boolean goah = true;
	static volatile boolean trippy = false;
	static volatile long repaintInterval = 0;
	static volatile boolean disco = false;
	
	public final static String USAGE =
		"Usage: compositor [options] <image1> <image2> ...\n" +
		"Options:\n" +
		"  -repaint-interval <milliseconds> ; specify time between repaints\n" +
		"  -disco                           ; gives lights different colors\n" +
		"  -trippy                          ; allows negative colors\n" +
		"\n" +
		"Keyboard controls:\n" +
		"  0-9 ; cycle modes of individual lights\n" +
		"  T   ; toggle 'trippy mode'\n" +
		"  D   ; toggle 'disco mode'\n";
	
	public static void main( final String[] args )
		throws Exception
	{
		ArrayList<String> imageFilenames = new ArrayList<String>();
		for( int argIndex = 0; argIndex < args.length; ++argIndex ) {
			if( "-trippy".equals(args[argIndex]) ) {
				trippy = true;
			} else if( "-disco".equals(args[argIndex]) ) {
				disco = true;
			} else if( "-repaint-interval".equals(args[argIndex]) ) {
				++argIndex;
				if( argIndex == args.length ) {
					System.err.println( "Error: -repaint-interval needs a value" );
					System.err.println( USAGE );
					System.exit(1);
				}
				repaintInterval = Long.parseLong(args[argIndex]);
			} else if( "-h".equals(args[argIndex]) || "-help".equals(args[argIndex]) || "-?".equals(args[argIndex]) || "--help".equals(args[argIndex]) ) {
				System.out.println( USAGE );
				System.exit(0);
			} else if( !args[argIndex].startsWith("-") ) {
				imageFilenames.add( args[argIndex] );
			} else {
				System.err.println( "Error: Unrecognized argument: " + args[argIndex] );
				System.err.println( USAGE );
				System.exit(1);
			}
		}
		
		int imageCount = imageFilenames.size();
		if( imageCount == 0 ) {
			System.err.println( "Error: You need ta gimmeh some fiulz" );
			System.err.println( USAGE );
			System.exit(1);
		}
		
		BufferedImage firstImage;
		try {
			// Read here only to learn the output size; loadImage reads it again.
			firstImage = ImageIO.read(new File(imageFilenames.get(0)));
			if( firstImage == null ) throw new IOException( "Unsupported image format: " + imageFilenames.get(0) );
		} catch( IOException e ) {
			System.err.println( "Error loading " + imageFilenames.get(0) );
			throw e;
		}
		
		final int[] lightStates = new int[imageCount];
		final Compositor comp = new Compositor(firstImage.getWidth(), firstImage.getHeight(), imageCount);
		for( int i=0; i<imageCount; ++i ) {
			try {
				comp.loadImage(i, new File(imageFilenames.get(i)));
			} catch( IOException e ) {
				// A failed load is only reported; that layer stays black but still gets a colour
				// and state.
				System.err.println( "Error loading " + imageFilenames.get(i) );
			}
			comp.setColor(i, 0.15f, 0.15f, 0.15f);
			lightStates[i] = 2;
		}
			
		comp.recompose();
		final BufferedImage bi = new BufferedImage(comp.w, comp.h, BufferedImage.TYPE_INT_ARGB);
		comp.toBufferedImage(bi);
		final Frame frame = new Frame("TESTME.1ST");
		final Canvas canvas = new Canvas() {
			private static final long serialVersionUID = 1L;
			public void paint( Graphics g ) {
				// Holding the image lock keeps a frame from being drawn while the render thread is
				// copying into it.
				synchronized (bi) {
					g.drawImage(bi, 0, 0, null);
				}
			}
			// Skips the default background clear before painting, which would make the image
			// flicker.
			public void update( Graphics g ) {
				paint( g );
			}
		};
		canvas.setPreferredSize(new Dimension(comp.w, comp.h));
		frame.add(canvas);
		frame.pack();
		frame.addWindowListener(
			new WindowAdapter() {
				public void windowClosing(WindowEvent wEvt) {
					frame.dispose();
					goah = false;
				}
			}
		);
		frame.setBackground(Color.BLACK);
		frame.setVisible(true);
		
		canvas.addKeyListener( new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				switch( e.getKeyCode() ) {
				case KeyEvent.VK_T:
					trippy = !trippy;
					break;
				case KeyEvent.VK_D:
					disco = !disco;
					break;
				default:
					if( e.getKeyCode() >= KeyEvent.VK_0 && e.getKeyCode() <= KeyEvent.VK_9 ) {
						int layerId = e.getKeyCode() - KeyEvent.VK_0;
						// Digit keys pick a layer by index, so only the first ten layers can be
						// toggled and higher digits are ignored.
						if( layerId < 0 || layerId >= lightStates.length ) return;
						lightStates[layerId] = cycle( lightStates[layerId], 3 );
					}
				}
			}
		});
		canvas.requestFocus();
		
		new Thread() {
			public void run() {
				long tick = 0;
				// Dims lights as more are added. Example: 6 buffers give 2/4 = 0.5. With 1 or 2 buffers
				// the divisor is 0, the float division gives Infinity and min caps it at 1.
				final float generalIntensityMultiplier = Math.min( 1, 2.0f / Math.max( 0, comp.buffers.length - 2 ) );
				while(goah) {
					try {
						// With the default interval of 0 the loop runs back to back.
						Thread.sleep( repaintInterval );
					} catch( InterruptedException e ) {
						return;
					}
					
					// Normally the sine is mapped from -1..1 to 0..1; in trippy mode it stays in
					// -1..1, so negative intensities subtract light and clamp at black. Each layer
					// oscillates faster with j, layer 0 using tick*0.02.
					final float sinMult = trippy ? 1.0f : 0.5f;
					final float sinAdd = trippy ? 0.0f : 0.5f;
					for( int j=0; j<comp.buffers.length; ++j ) {
						float intensity = generalIntensityMultiplier * override( lightStates[j], 1.0f, sinAdd + sinMult * (float)Math.sin(tick * (j+2) * 0.01) );
						final float rFact, gFact, bFact;
						if( disco ) {
							// Disco gives each layer full weight on one channel chosen by j%3 and
							// half on the others, so layer 4 is green-tinted.
							rFact = j % 3 == 0 ? 1 : 0.5f;
							gFact = j % 3 == 1 ? 1 : 0.5f;
							bFact = j % 3 == 2 ? 1 : 0.5f;
						} else {
							rFact = gFact = bFact = 1;
						}
						comp.setColor( j, rFact * intensity, gFact * intensity, bFact * intensity );
					}
					// Composition runs outside the lock; only the copy into the shared image needs
					// it.
					comp.recompose();
					synchronized( bi ) {
						comp.toBufferedImage( bi );
					}
					canvas.repaint();
					++tick;
				}
			}
		}.start();
	}
}
