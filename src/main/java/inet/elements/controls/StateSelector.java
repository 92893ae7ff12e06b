package inet.elements.controls;

/**
 * Names one appearance: the key of the appearance dictionary (N, D or R) and the state within it,
 * null for a single stream that serves every state.
 */
public class StateSelector {

	/**
	 * Stored as given; nothing here restricts it to N, D or R.
	 */
	private char appearanceKey;
	private String stateName;

	public StateSelector(char appearanceKey, String stateName){
		this.appearanceKey = appearanceKey;
		this.stateName = stateName;
	}

	public char getAppearanceKey(){
		return appearanceKey;
	}

	public String getStateName(){
		return stateName;
	}
}
