/*
 * Finishes level 1, checks that Continue on the main menu resumes at level 2, then starts a second
 * JVM on the same saved data and checks that Continue there also gives level 2. The second run is
 * this class's main method, and its last printed line is the result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

public class ContinueTest
{
	@Test
	public void afterLevelOneContinueStartsLevelTwoAlsoOnTheNextStart() throws Exception
	{
		// A fresh temporary home directory means no saved data is left over from earlier runs, and
		// both VMs read the same files.
		final File home = Files.createTempDirectory( "phone" ).toFile();
		System.setProperty( "user.home", home.getPath() );
		// The file-backed record store keeps the saved level on disk, so the second VM can read
		// it.
		Phone.start( "--rms", "file" );
		final GameScreen game = Phone.play();
		game.cellsLeft = 1;
		Phone.gameIn( 4 );
		Phone.press( Phone.FIRE );
		Phone.gameIn( 5 );
		Phone.press( Phone.FIRE );
		Phone.waitFor( () -> game.state == 0 && game.levelNumber == 2 );
		Phone.press( Phone.SOFT_RIGHT );
		Phone.gameIn( 3 );
		Phone.press( Phone.SOFT_RIGHT );

		// Item 0 is Continue, which StartTest shows greyed on a fresh start. Finishing a level
		// enables it.
		assertTrue( ( (boolean[]) Phone.get( Phone.menuOn( 3 ), "enabled" ) )[ 0 ] );
		Phone.choose( 0 );
		assertEquals( 2, Phone.gameIn( 0 ).levelNumber );

		// A separate JVM runs main with the same class path and home directory. Its output and
		// errors are merged, so the loop below keeps only the final line.
		final Process second = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(),
				"-Duser.home=" + home, "-cp", System.getProperty( "java.class.path" ), "ContinueTest" ).redirectErrorStream( true ).start();
		String line, last = null;
		final BufferedReader out = new BufferedReader( new InputStreamReader( second.getInputStream() ) );
		while ( ( line = out.readLine() ) != null )
		{
			last = line;
		}
		assertEquals( "level 2", last );
	}

	/** The second start of the MIDlet, in a VM of its own as on the phone: picks Continue. */
	public static void main( final String[] args )
	{
		Phone.start( "--rms", "file" );
		Phone.choose( 0 );
		System.out.println( "level " + Phone.gameIn( 0 ).levelNumber );
		System.exit( 0 );
	}
}
