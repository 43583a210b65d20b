/*
 * Runs the compositor's main in a separate JVM and checks its exit codes and console text. Help
 * exits with 0. Three errors exit with 1: -disco with no image file, an unknown flag and an image
 * that cannot be read. The usage text is checked only for help and the first two errors.
 */
package rensaro.compositor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;

public class CommandLineTest
{
	/**
	 * Merged stdout and stderr of the most recent run call.
	 */
	String output;
	
	/** Runs main in a child JVM, since it calls System.exit, and returns its exit code. */
	int run( String... args ) throws Exception {
		// Uses the java binary under the current java.home and the same classpath, so the child
		// JVM loads the same compiled classes as the test.
		List<String> cmd = new ArrayList<String>( Arrays.asList(
			System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java",
			"-cp", System.getProperty( "java.class.path" ), Compositor.class.getName() ) );
		cmd.addAll( Arrays.asList( args ) );
		// Merging stderr into stdout puts error messages and the usage text in one stream.
		Process p = new ProcessBuilder( cmd ).redirectErrorStream( true ).start();
		// The "\A" delimiter makes the whole stream one token. Reading it to the end before
		// waitFor keeps the child from blocking on a full pipe. If there is no output at all, next
		// throws NoSuchElementException.
		output = new Scanner( p.getInputStream() ).useDelimiter( "\\A" ).next();
		return p.waitFor();
	}
	
	@Test( timeout = 60000 )
	public void helpExitsZeroAndErrorsExitOneWithTheUsage() throws Exception {
		assertEquals( 0, run( "-help" ) );
		assertTrue( output.contains( Compositor.USAGE ) );
		
		// A flag alone, with no image file names after it, counts as an error.
		assertEquals( 1, run( "-disco" ) );
		assertTrue( output.contains( "Error: You need ta gimmeh some fiulz" ) );
		assertTrue( output.contains( Compositor.USAGE ) );
		
		assertEquals( 1, run( "-bogus", "a.png" ) );
		assertTrue( output.contains( "Error: Unrecognized argument: -bogus" ) );
		assertTrue( output.contains( Compositor.USAGE ) );
		
		// For a missing file the error message must begin the output; the usage text is not
		// checked here.
		assertEquals( 1, run( "no-such-image.png" ) );
		assertTrue( output.startsWith( "Error loading no-such-image.png" ) );
	}
}
