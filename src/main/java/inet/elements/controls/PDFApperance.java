/*
 * Parses one entry of an annotation's appearance dictionary into a list of form states, each
 * tagged with the appearance key and its state name. A lone stream becomes one state with a null
 * name, and a dictionary yields one state per named sub-stream. Only streams whose Subtype is the
 * name Form are kept.
 */
package inet.elements.controls;

import com.sun.pdfview.PDFObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class PDFApperance {

	/**
	 * Appearance key (N, D or R), copied into every selector this object creates.
	 */
	private char appearenceKey;
	private List<PDFAppearenceState> states = new ArrayList<PDFAppearenceState>();
	
	public PDFApperance(char type, PDFObject apperenceState){
		appearenceKey = type;
		setAppearenceParams(apperenceState);
	}
	
	private void setAppearenceParams(PDFObject appearence){
		//parse appearence state
		try {
			int apprType = appearence.getType();
			if(apprType == PDFObject.STREAM){//Single form appearence for all states
				setFormState(appearence, null);
			}else if(apprType == PDFObject.DICTIONARY){//collect form states
	
				String stateName;
				Iterator<String> dictIter = appearence.getDictKeys();
				while(dictIter.hasNext()){
					stateName = dictIter.next();
					if(stateName == null)
						continue;
					PDFObject stateObj = appearence.getDictRef(stateName);//TODO check states
					// Entries that are not streams are skipped, so the list may hold fewer states
					// than the dictionary has keys.
					if(stateObj != null && stateObj.getType() == PDFObject.STREAM){
						setFormState(stateObj, stateName);
					}
				}	
			}
		} catch (IOException e) {
			Logger.getRootLogger().error("read appearence dict failed: " + e.getMessage());
		}
		
	}
	
	private void setFormState(PDFObject stateObj, String stateName) throws IOException{
		PDFObject subTypeObj = stateObj.getDictRef("Subtype");
		if(subTypeObj == null || subTypeObj.getType() != PDFObject.NAME || !"Form".equals(subTypeObj.getStringValue()))//TODO add common states
			return;
		StateSelector stateSelector = new StateSelector(appearenceKey, stateName);
		PDFAppearenceState state = new PDFAppearenceState(stateSelector, stateObj);
		states.add(state);
	}

	List<PDFAppearenceState> getStates(){
		return states;
	}
	
}
