import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;

import javax.sound.sampled.AudioSystem;

import org.junit.Test;

public class SoundTest {
	// Every id that playSound can get (the fixed ids, Actor.getSound, the opening's sound 55) has a sample the host reads.
	@Test
	public void everySoundTheGamePlaysHasASample() throws Exception {
		int[] ids = {22, 29, 30, 42, 44, 49, 50, 51, 54, 55, 63, 67, 76};
		// A frame length above zero rejects empty samples, and AudioSystem throws on a format it
		// cannot read.
		for (int i = 0; i < ids.length; i++)
			assertTrue(AudioSystem.getAudioInputStream(new BufferedInputStream(GameScreen.class.getResourceAsStream("/sound/" + ids[i] + ".wav"))).getFrameLength() > 0);
	}
}
