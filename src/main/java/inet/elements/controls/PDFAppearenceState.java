/*
 * Pairs a state selector with the appearance stream used for that state, as read by the appearance
 * parser.
 */
package inet.elements.controls;

import com.sun.pdfview.PDFObject;

public class PDFAppearenceState {

	private StateSelector stateSelector;
	private PDFObject formObj;
	
	public PDFAppearenceState(StateSelector selector, PDFObject form){
		stateSelector = selector;
		formObj = form;
	}
	
	PDFObject getFormObj(){
		return formObj;
	}
	
	StateSelector getStateSelector(){
		return stateSelector;
	}	
	
}
