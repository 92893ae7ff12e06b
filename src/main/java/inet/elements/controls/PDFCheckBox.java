package inet.elements.controls;

import com.sun.pdfview.PDFObject;

import inet.PDFObjectList;
import inet.elements.DrawableElement;
import inet.elements.ElementType;

/**
 * Checkbox built from a button field with neither radio nor push-button flag set.
 */
public class PDFCheckBox extends PDFControl{

	private static final int STATE_UNCHECKED = 1;
	private static final int STATE_CHECKED = 2;
	
	
	PDFCheckBox(PDFObject annot,PDFObject parent, PDFObjectList list, int index) {
		super(annot, parent, list, index, null);//TODO read font resources for further text operations
		
		// With no AS name the state ID stays at STATE_NOT_DEFINED, so isChecked throws.
		String stateName = getCurrentStateName();
		if(stateName == null || stateName.length() == 0)
			return;
		
		// Checked only when the AS name is not "Off" and matches a state of the normal appearance;
		// any other name leaves the state undefined.
		if(OFF.equals(stateName))
			setChecked(false);
		else if(isOnStateNameSet())
			setChecked(true);
		
		
	}

	@Override
	public int getCompareHash() {
		return 0;
	}

	@Override
	public boolean compare(DrawableElement el, boolean debugOn) {
		if(el == null)
			return false;
		
		if(getType() != el.getType())
			return false;
		
		// Safe cast: the type check above guarantees a checkbox. The states are compared as they
		// are, so an undefined state differs from a checked or unchecked one.
		PDFCheckBox pdfEl = (PDFCheckBox)el;
		if(getStateID() != pdfEl.getStateID())
			return false;
		
		return super.compare(el, debugOn);
	}
	
	/**
	 * Throws IllegalStateException while the state is undefined; check isStateUndefined first.
	 */
	public boolean isChecked()throws IllegalStateException{
		
		if(isStateUndefined()){
			throw new IllegalStateException("The checkbox is not initialized");
		}
		return getStateID() == STATE_CHECKED;
	}
	
	private void setChecked(boolean flag){
		if(flag)
			setStateID(STATE_CHECKED);
		else
			setStateID(STATE_UNCHECKED);
	}

	@Override
	public ElementType getType() {
		return ElementType.ControlCheckBox;
	}

}
