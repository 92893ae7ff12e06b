/*
 * Wraps a choice field whose Opt array is parsed into options, each with an export value. The
 * constructor sets the state ID to the 1-based position of the first option whose export value
 * equals V, leaving zero when none does. compare checks only the selected value before the base
 * match, while compareWith also reports how the option lists differ, by count or by content.
 */
package inet.elements.controls;

import com.sun.pdfview.PDFObject;

import inet.PDFObjectList;
import inet.elements.DrawableElement;
import inet.elements.ElementType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.log4j.Logger;

public class PDFListControl extends PDFControl {

	private static final int COMBO = 131072;
	private static final int EDIT = 262144;
	private static final int MULTI_SELECT = 2097152;
	
	/**
	 * Results of compareWith, checked in this order: selected value, then option count, then
	 * option contents.
	 */
	public static final int NO_DIFFS_FOUND = 0;
	public static final int SELECTED_ENTRIES_DIFFER = 1;
	public static final int NUMBERS_OF_ENTRIES_DIFFER = 2;
	public static final int LIST_ENTRIES_DIFFER = 3;
	/**
	 * Null when Opt is missing or not an array.
	 */
	private List<Option> options;
	
	PDFListControl(PDFObject annot, PDFObject parent, int fieldFlags,
			PDFObjectList objectList, int elemIndex, PDFObject resourceDict) {
		super(annot, parent, objectList, elemIndex, resourceDict);
		
		try {
			String value = getFieldValue();
			PDFObject optObj = annot.getDictRef("Opt");
			if(optObj != null && optObj.getType() == PDFObject.ARRAY){
				options = new ArrayList<Option>();
				PDFObject []rawOpt = optObj.getArray();
				int optionCount = rawOpt.length;
				Option opt; 
				for(int i = 0; i < optionCount; i++){
					opt = new Option(rawOpt[i]);
					// Example: options a, b, c with V b give state 2; the zero check keeps the
					// first match when export values repeat.
					if(value != null && getStateID() == 0 && getFieldValue().equals(opt.getExportValue()))
						setStateID(i+1);//0 - isn't initialized
					options.add(opt);
					
				}
			}
		} catch (IOException e) {
			Logger.getRootLogger().error("instantiation of list control failed: "+e.getMessage());
		}
		
	}

	@Override
	public ElementType getType() {
		return ElementType.ControlList;
	}

	@Override
	public boolean compare(DrawableElement el, boolean debugOn) {
		
		if(el == null)
			return false;
		
		if(getType() != el.getType())
			return false;
		
		PDFListControl elem = (PDFListControl)el;
		String val0 = getFieldValue();
		String val1 = elem.getFieldValue();
		// Values match only when both are null or both are equal, case sensitively.
		if(val0 != null){
			if(val1 == null || !val0.equals(val1))
				return false;
		}else if(val1 != null)
			return false;
			
		
		return super.compare(el, debugOn);
	}
	
	public int compareWith(PDFListControl elem){
		
		String val0 = getFieldValue();
		String val1 = elem.getFieldValue();
		if(val0 != null){
			if(val1 == null || !val0.equals(val1))
				return SELECTED_ENTRIES_DIFFER;
		}else if(val1 != null)
			return SELECTED_ENTRIES_DIFFER;
		
		int len = (options != null)?options.size():0;
		// A control without an options list counts as one with no options.
		if(((elem.options != null)?elem.options.size():0) != len)
			return NUMBERS_OF_ENTRIES_DIFFER;
		
		int j = 0;
		String eVal;
		// Each of our export values is matched with an unmatched equal one in the other list, so
		// duplicates count, e.g. [a,a] against [a,b] differs.
		boolean[] matched = new boolean[len];
		// The match ignores order, so a,b against b,a finds no differences.
		for(int i = 0; i < len; i++){
			
			eVal = options.get(i).getExportValue();
			j=0;
			while(j < len && (matched[j] || !Objects.equals(elem.options.get(j).getExportValue(), eVal))){
				j++;
			}
			if(j == len)
				return LIST_ENTRIES_DIFFER;
			matched[j] = true;
		}
		
		return NO_DIFFS_FOUND;
	}

	static class Option{
		
		/**
		 * Index 0 holds the export value and index 1 the display text from a two-element pair; a
		 * plain string is stored at index 1.
		 */
		private String values[] = new String[2];
		
		Option(PDFObject optObj){
			
			try {
				if(optObj.getType() == PDFObject.ARRAY){
					PDFObject []rawValue = optObj.getArray();
					for(int i = 0; i < rawValue.length; i++)
						if(rawValue[i].getType() == PDFObject.STRING)
							values[i] = rawValue[i].getStringValue();
				}else if(optObj.getType() == PDFObject.STRING){
					values[1] = optObj.getStringValue();
				}
			} catch (IOException e) {
				Logger.getRootLogger().error("can't read list values "+e);
			}

		}
		
		@Nonnull
		String getExportValue(){
			// Falls back to the display text, so a plain-string option exports its own text.
			return (values[0] != null)?values[0]:values[1];
		}
		
	}

	@Override
	public int getCompareHash(){
		return 4713;
	}
}
