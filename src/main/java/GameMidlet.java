import javax.microedition.midlet.MIDlet;

// Main MIDlet class that manages the game lifecycle.
public class GameMidlet extends MIDlet {
	// Static instance of the MIDlet
	public static GameMidlet instance;
	// Engine responsible for game logic and rendering
	private static Screen engine;

	// Called when the application starts.
	public final void startApp() {
		// startApp also runs when the app resumes after a pause, so the null check keeps the one
		// engine instead of building a second.
		if (instance == null) {
			instance = this; // Store reference
			engine = new Screen(instance); // Initialize engine
		}
	}

	// Called when the application is paused.
	public final void pauseApp() {
	}

	// Called when the application is destroyed.
	public final void destroyApp(boolean unconditional) {
		if (engine != null) {
			engine.stop(); // Stop the engine
		}
		// Both statics are cleared so that a later startApp builds a fresh engine.
		engine = null; // Clear engine reference
		instance = null; // Clear MIDlet reference
	}
}
