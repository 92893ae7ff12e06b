package inet.elements;

/**
 * class used to encapsulate text. this is required to merge elements like text because they might have a different number of bytes per
 * character and this is difficult to comprehend from the string and the semantic meaning of the character.
 * 
 *
 */
public class TextWrapper {
	/**
	 * store the text in a generic string (note that for 2 byte encodings this may be bogus)
	 */
	private String text;
	/**
	 * flag if text contains 2 bytes per character.
	 */
	private boolean isTwoByteChar=false;
	/**
	 * Constructor
	 * @param text a string
	 * @param isTwoByteChar flag if text is encoded with 2 bytes per character
	 */
	public TextWrapper(String text,boolean isTwoByteChar){
		this.text=text;
		this.isTwoByteChar=isTwoByteChar;
	}
	/**
	 * get the internal string that may be bogus if 2byte encoding was used.
	 * @return a <code>String</code>
	 */
	public String getText(){
		return text;
	}
	/**
	 * flag if text is encoded with 2 bytes per character
	 * @return a <code>boolean</code>, true if encoded with 2 bytes per character.
	 */
	public boolean isTwoByteChars(){
		return isTwoByteChar;
	}
	/**
	 * transform internal text to 2byte encoded string
	 */
	public void transformToTwoByteText(){
		if(isTwoByteChar){
			return;
		}
		int i;
		char[] chr=text.toCharArray();
		char[] twoBytesChr= new char[(text.length()+1)/2];
		for (i = 0; i < chr.length; i++) {
			// Each pair of 8-bit chars becomes one char with the first as the high byte, e.g. "AB"
			// (0x41, 0x42) gives 0x4142. Only the low byte of each char is kept.
			char temp = (char) ((chr[i] & 0x00ff)<<8);
			if (i < chr.length-1) {
				i++;
				temp|=chr[i] & 0x00ff;
			}
			// After the pairing step i is odd, or the last index for an odd length, so i/2 is the
			// pair slot: "ABCDE" fills slots 0, 1 and 2, with a trailing 'E' stored as 0x4500.
			twoBytesChr[i/2]=temp;
		}
		text=new String(twoBytesChr);
		isTwoByteChar=true;
	}
	/**
	 * get the length of the stored text
	 * @return the number of characters of the stored text
	 */
	public int getLength(){
		return text.length();
	}
	
	/**
	 * append another TextWrapper to this.
	 * @param ref a <code>TextWrapper</code>
	 */
	public void addText(TextWrapper ref){
		if(ref.getLength()==0){
			return;
		}
		if(!isTwoByteChar && ref.isTwoByteChars()){
			throw new IllegalStateException("both text must have the same numbers of byte per character");
		}else if(isTwoByteChar && !ref.isTwoByteChars()){
			// The argument itself is converted, so the caller's wrapper changes. Only single-byte
			// text is ever upgraded, and this wrapper never is.
			ref.transformToTwoByteText();
		}
		text+=ref.getText();
	}
}
