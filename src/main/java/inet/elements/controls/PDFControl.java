/*
 * Base for PDF form-field controls read from a widget annotation and its parent field dictionary.
 * The constructor reads, in order, the Rect into position and size, the AP appearance
 * dictionaries, the V and T entries (annotation first, then parent), and the AS state name;
 * subclasses then derive their own state from these. getControl chooses the subclass from the
 * field type and flag bits, and getForm picks the normal appearance stream that matches the
 * current state. Comparison is by element type, then by field name when one is present, otherwise
 * by the base comparison.
 */
package inet.elements.controls;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFObject;
import com.sun.pdfview.PDFPage;

import inet.FontInfoCache;
import inet.PDFObjectList;
import inet.elements.DrawableElement;
import inet.elements.DrawableElementXY;
import inet.i18n.Msg;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Iterator;

import org.apache.log4j.Logger;

public abstract class PDFControl extends DrawableElementXY {
	
	
	public static final String TXT = "Tx";
	public static final String CHOICE = "Ch";
	public static final String BUTTON = "Btn";
	public static final String SIGNATURE = "Sig";
	public static final String AP = "AP";
	static final String AS = "AS";
	public static final String RECT = "Rect";
	
	public static final char N = 'N';//states
	public static final char D = 'D';
	public static final char R = 'R';
	
	final static int APPERANCE_N_INDEX = 0;
	final static int APPERANCE_D_INDEX = 1;
	final static int APPERANCE_R_INDEX = 2;
	
	final static int STATE_NOT_DEFINED = 0;
	
	/**
	 * If is true, control elements with the same
	 * field names will be compared  
	 */
	static boolean compareNames = true;
	
	//button controls desctiption
	public static final String OFF = "Off"; 
	
	/**
	 * Bit values tested against the Ff field flags; getControl checks push button before radio.
	 */
	public static final int NO_TOGGLE_TO_OFF_PATTERN = 16384;
	public static final int RADIO_PATTERN = 32768;
	public static final int PUSH_BUTTON_PATTERN = 65536;
	public static final int RADIOS_IN_UNISON_PATTERN = 33554432;
	
	
	/**
	 * Field value from V, a string or name; subclasses may overwrite it later.
	 */
	private String fieldValue;
	private String fieldName;
	
	private double x2;
	private double y2;
	
	/*datastructure, that stores appearence information and states*/
	private PDFObject annot;
	/**
	 * Slots indexed by the APPERANCE_*_INDEX constants for the N, D and R keys of AP; a slot stays
	 * null when that key is absent.
	 */
	private PDFApperance  []appearences = new PDFApperance[3];//2nd and 3rd may be common for types
	/**
	 * Name from AS, matched against the state names of the normal appearance; null when AS is
	 * absent.
	 */
	private String currentStateName;
	
	private PDFObjectList pdfObjList;
	private PDFObject resourceDict;
	
	/**
	 * Rect width and height; negative when the upper corner comes first in Rect, which getLabel
	 * masks with Math.abs.
	 */
	private double w;
	private double h; 
	
	/**
	 * Zero means undefined; subclasses give other values their own meaning, such as checked or the
	 * 1-based selected option.
	 */
	private int stateID;
	
	
	
	PDFControl(PDFObject annot, PDFObject parent, PDFObjectList list, int index, PDFObject resourceDict) {
		super(index);
		
		this.annot = annot;
		pdfObjList = list;
		this.resourceDict = resourceDict;
		
		readAnnotRect();
		readAppearence();
		
		/*read annotation parameters merged with field dictionary*/
		readGeneralFieldParams(annot, parent);
		// Everything read here, AS included, is available to subclass constructors, which run
		// after this one.
		readAppearenceStateName();
	}
	
	private void readAnnotRect(){
		try {
			PDFObject rectObj = annot.getDictRef(RECT);
			if(rectObj != null && rectObj.getType() == PDFObject.ARRAY){
				setAnnotRect(rectObj.getArray());
			}
		} catch (IOException e) {
			Logger.getRootLogger().error(e.getMessage());
		}
	}
	
	private void readAppearence(){
		try {
			
			//read appearence states
			PDFObject apperenceObj = annot.getDictRef(AP);
			if(apperenceObj != null){
				
				Iterator<String> dictIter = apperenceObj.getDictKeys();
				String key;
				while(dictIter.hasNext()){
					
					key = dictIter.next();
					// A key that is not a single character stops the whole scan, so later keys are
					// not read either.
					if(key == null || key.length() != 1){
						Logger.getRootLogger().error("invalid appearence state: "+key);
						return;
					}
						
					//TODO common states
					char stateKey = key.charAt(0);
					int appearanceIndex = -1;
					switch(stateKey){
						case N: appearanceIndex = APPERANCE_N_INDEX;break;
						case D: appearanceIndex = APPERANCE_D_INDEX;break;
						case R: appearanceIndex = APPERANCE_R_INDEX;break;
					}
					// Keys other than N, D and R are ignored.
					if(appearanceIndex != -1){
						PDFObject stateObj = apperenceObj.getDictRef(key);
						if(stateObj != null){
							appearences[appearanceIndex] = new PDFApperance(stateKey, stateObj);
							continue;//parse next state
						}
	
						//create default appearence
						if(fieldValue != null)
							appearences[APPERANCE_N_INDEX] = createAppearence(fieldValue);
					}
						
					
				}
			}
			
		} catch (IOException e) {
			Logger.getRootLogger().error(e.getMessage());
		}
		
		
	}
	
	private void readAppearenceStateName(){
		try {
			PDFObject appStateObj = annot.getDictRef(AS);
			if(appStateObj != null)
				currentStateName = appStateObj.getStringValue();
		} catch (IOException e) {
			Logger.getRootLogger().error("read appearing state failed: "+e.getMessage());
		}
	}

	
	/*
	 * Reads control field parameters, inherited from parent
	 */
	private void readGeneralFieldParams(PDFObject annot, PDFObject parent){
		
		try {

			//value
			PDFObject fieldValue = annot.getDictRef("V");
			// Inheritance goes one level only: the annotation's own entry wins, else the parent's.
			if(fieldValue == null && parent != null){
				fieldValue = parent.getDictRef("V");
			}
			if(fieldValue != null){
				//TODO simple value objects
				if(fieldValue.getType() == PDFObject.STRING || fieldValue.getType() == PDFObject.NAME)
					this.fieldValue = fieldValue.getStringValue();
				else
					Logger.getRootLogger().error("unsupported value type: "+fieldValue.toString());				
			}
			
			//text field name
			PDFObject fieldName = annot.getDictRef("T");
			if(fieldName == null && parent != null){
				fieldName = parent.getDictRef("T");
			}
			if(fieldName != null && fieldName.getType() == PDFObject.STRING){
				//TODO create name for annotationless fields
				this.fieldName = fieldName.getStringValue();
			}
		
			
		} catch (IOException e) {
			Logger.getRootLogger().error(e.getMessage());
		}
	}
	
	@Override
	public Rectangle2D getBounds() {
		return new Rectangle2D.Double(getX(), getY(), w, h);
	}
	
	
	@Override
	public boolean compare(DrawableElement el, boolean debugOn) {
		
		if(el == null)
			return false;
		
		if(getType() != el.getType())
			return false;
		
		//TODO implement comparison of PDF controls
		
		if(!compareNames || fieldName == null)
			return super.compare(el, debugOn);
		
		// Equal types are taken to mean both are controls; with names on, controls with the same
		// field name match regardless of case and of any other property.
		PDFControl elem = (PDFControl)el;
		return fieldName.equalsIgnoreCase(elem.fieldName);
	}
		
	/*
	 * Constructs control or returns null, if couldn't create it 
	 */
	public static PDFControl getControl(PDFObject annot, PDFObject parent, String subType, PDFObject resourceDict, PDFFile file){

		// Returns null for rich-text fields, push buttons, radio buttons and unrecognized field
		// types; subType must be non-null to reach the signature test.
		PDFControl control = null;
		
		boolean swapCol = false;//TODO fix color swapping
		int elemIndex = 0;//TODO resolve objects links
		
		// Ff from the annotation, else the parent; zero, meaning no flags, when absent or not a
		// number.
		int fieldFlags = 0;
		try {
			PDFObject fieldFlagsObj = annot.getDictRef("Ff");
			if(fieldFlagsObj == null && parent != null){
				fieldFlagsObj = parent.getDictRef("Ff");
			}
			if(fieldFlagsObj != null && fieldFlagsObj.getType() == PDFObject.NUMBER){
				fieldFlags = fieldFlagsObj.getIntValue();
			}
		} catch (IOException e1) {
			Logger.getRootLogger().error("read annotation failed: "+e1.getMessage());
		}
		
		if(TXT.equals(subType)){
			if((fieldFlags&PDFTxtControl.RICH_TEXT) != 0){//rich text flag
				Logger.getRootLogger().warn("Rich text fields in text box is not supported currently");
			}else{
				control = new PDFTxtControl(annot, parent, fieldFlags, 
					   new PDFObjectList(swapCol, elemIndex, new FontInfoCache(swapCol)), elemIndex, resourceDict);
			}
		}else if(CHOICE.equals(subType)){
			// Choice fields are still built and returned despite the warning.
			control = new PDFListControl(annot, parent, fieldFlags,
					   new PDFObjectList(swapCol, elemIndex, new FontInfoCache(swapCol)), elemIndex, resourceDict);
			Logger.getRootLogger().warn("choice controls are currently not supported");
		}else if(BUTTON.equals(subType)){
			
			// Example: Ff 49152 has bits 32768 and 16384 set but not 65536, so it counts as a
			// radio and no control is built.
			boolean radioControl = (fieldFlags&RADIO_PATTERN) != 0;
			boolean pushButton = (fieldFlags&PUSH_BUTTON_PATTERN) != 0;
			
			if(pushButton)
				Logger.getRootLogger().warn("Push button controls are currently not supported");
			else if (radioControl)
				Logger.getRootLogger().warn("radio controls are currently not supported");
			else{
				
				control = new PDFCheckBox(annot,parent, 
						   new PDFObjectList(swapCol, elemIndex, new FontInfoCache(swapCol)), elemIndex);
			}
		}else if(subType.equals(SIGNATURE)){
			// Signature controls return directly; this and the other branches give each control a
			// fresh object list with element index zero.
			return new PDFSignatureControl(annot,parent, 
					   new PDFObjectList(swapCol, elemIndex, new FontInfoCache(swapCol)), 
					   elemIndex, resourceDict, file);
		}
		
		
		return control;
	}
	
	
	
	/**
	 * Reads the Rect array [x1 y1 x2 y2]: indices 0 and 1 set the origin, 2 and 3 give width and
	 * height relative to it, e.g. [10 20 110 70] gives 100 by 50. Non-number entries and indices
	 * past 3 are skipped.
	 */
	private void setAnnotRect(PDFObject[] objRect){

		try{
			for(int i = 0; i < objRect.length; i++){
				if(objRect[i] == null || objRect[i].getType() != PDFObject.NUMBER)
					continue;
				
				double val = objRect[i].getDoubleValue();
				switch(i){
				case 0: setX(val); break;
				case 1: setY(val); break;
				// Relies on index 0 having been handled first, since width is taken from the
				// current x.
				case 2: x2 = val; setWidth(x2 - getX()); break;
				case 3: y2 = val;setHeight(y2 - getY());  break;
				}
			}
			
		}catch(IOException e){
			Logger.getRootLogger().error("invalid rect coordinates: "+e.getMessage());
		}
		
	}
	
	public final PDFObject getAnnot(){
		return annot;
	}
	
	/**
	 * Returns the form object, that represents the controls appearence,
	 * null if form is not found
	 */
	public final PDFObject getForm(){
		// Only the normal appearance is consulted; with an AS name the state of that name is
		// returned, without one the state with a null name, which comes from a single-stream
		// appearance.
		PDFApperance app = appearences[APPERANCE_N_INDEX];//active state
		
		if(app != null){
			
			PDFAppearenceState appState;
			Iterator<PDFAppearenceState> appIter = app.getStates().iterator();
			while(appIter.hasNext()){
				appState = appIter.next();
				if(currentStateName != null){
					
					if(appState.getStateSelector() != null && currentStateName.equals(appState.getStateSelector().getStateName()))
						return appState.getFormObj();
				}else if(appState.getStateSelector().getStateName() == null)
					return appState.getFormObj();//single object
			}
		}
		return null;
	}
	
	public final PDFObjectList getObjectList(){
		return pdfObjList;
	}
	
	public final String getFieldValue(){
		return fieldValue;
	}
	
	final void setFieldValue(String val){
		fieldValue = val;
	}
	
	final PDFObject getResourceDict(){
		return resourceDict;
	}
	
	/**
	 * Returns instructions of default appereance,
	 * null if there is no one
	 */
	public PDFPage getDefaultTextStyleCmds(){
		return null;
	} 
	
	final PDFApperance createAppearence(String value){
		
		return null;
	}
	/**
	 * True when the AS name equals one of the normal appearance's state names and that name is not
	 * Off; e.g. AS Yes with states Off and Yes gives true, AS Off gives false.
	 */
	boolean isOnStateNameSet(){
		
		// Without an AS name or a normal appearance no on state is set.
		if(appearences == null  || appearences.length == 0 || currentStateName == null
				|| appearences[PDFControl.APPERANCE_N_INDEX] == null)
			return false;
		
		PDFAppearenceState  appearenceState;
		Iterator<PDFAppearenceState> appIter = appearences[PDFControl.APPERANCE_N_INDEX].getStates().iterator();
		while(appIter.hasNext()){
			
			appearenceState = appIter.next();
			String stateName = appearenceState.getStateSelector().getStateName();
			if(currentStateName.equals(stateName) && !OFF.equals(stateName))
				return true;
			
		}
		
		return false;
	}
	
	String getCurrentStateName(){
		return currentStateName;
	}
	
	void setStateID(int stateID){
		this.stateID = stateID;
	}
	
	int getStateID(){
		return stateID;
	}
	
	public boolean isStateUndefined(){
		return stateID == STATE_NOT_DEFINED;
	}

	
	@Override
	public String getLabel() {
		// Width and height are shown as absolute whole numbers, truncated by the int cast, e.g.
		// -12.7 gives 12.
		Rectangle2D bounds = getBounds();
		return Msg.getMsg("ElementType." +getType(), 
				Integer.toString((int)Math.abs(bounds.getWidth())),
				Integer.toString((int)Math.abs(bounds.getHeight())));
	}
	

	@Override
	public void printProperties() {
		super.printProperties();
		
		Logger.getRootLogger().debug("PDFControl state: "+stateID);
	}

	private void setWidth(double w){
		this.w = w;
	}

	private void setHeight(double h){
		this.h = h;
	}
	
}
