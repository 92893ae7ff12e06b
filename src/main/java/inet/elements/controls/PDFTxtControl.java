/*
 * Text field control whose value comes from the annotation's V string or, failing that, from the
 * text elements in its object list. Comparison first requires the base match, then equal values.
 * Its default style is the DA string parsed as content into a standalone page.
 */
package inet.elements.controls;

import com.sun.pdfview.PDFObject;
import com.sun.pdfview.PDFPage;
import com.sun.pdfview.PDFParser;

import inet.PDFObjectList;
import inet.elements.DrawableElement;
import inet.elements.ElementType;
import inet.elements.IPDFClip;
import inet.elements.PDFText;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.Map;

public class PDFTxtControl extends PDFControl {

	//options description
	static final int RICH_TEXT = 33554432;
	
	PDFTxtControl(PDFObject annot, PDFObject parent, int fieldFlags,
			PDFObjectList pdfObjList, int elemIndex, PDFObject resourceDict){
		super(annot, parent, pdfObjList, elemIndex, resourceDict);
		
		try {
			
			// Reads V from the annotation only, replacing the value the base took from the
			// annotation or parent when this one is a string; read errors are ignored.
			PDFObject  valObj = getAnnot().getDictRef("V");
			if(valObj != null && valObj.getType() == PDFObject.STRING){
				setFieldValue(valObj.getStringValue());
			}
		} catch (IOException e) {
			
		}
	}
	

	@Override
	public String toString() {
		return "PDF Txt Control";
	}

	public String getValue(){
		String val = getFieldValue();//TODO resolve objects links
		// The collected text is stored as the field value, so later calls return it without
		// rescanning, even when it is empty.
		if(val == null){
			
			StringBuilder sb = new StringBuilder();
			PDFObjectList pdfObjList = getObjectList(); 
			if(pdfObjList != null){
				Rectangle2D bounds;
				for(IPDFClip cl : pdfObjList.getClips()){
					bounds = cl.getBounds();
					for(DrawableElement d : cl.getElements()){
						if(d instanceof PDFText){
							
							PDFText pdfT = (PDFText)d;
							pdfT.setClip(bounds);
							sb.append(pdfT.getText());
						}
					}
				}
				val = sb.toString();
				setFieldValue(val);
			}
		}
		return val;
	}

	@Override
	public boolean isStateUndefined() {
		return false;//text fields are always currently initiated.
	}

	@Override
	public boolean compare(DrawableElement el, boolean debugOn) {
		if(super.compare(el, debugOn)){
			String val0 = getValue();
			// The cast holds because the base compare already required matching types.
			String val1 = ((PDFTxtControl)el).getValue();
			if(val0 == null){
				if(val1 == null)
					return true;
				return false;
			}
			return val0.equals(val1);
		}
		return false;
	}
	
		
	@Override
	public int getCompareHash(){
		return 4711;
	}


	@Override
	public PDFPage getDefaultTextStyleCmds() {
		PDFPage styleCmds = null; 
		/*read default appereance*/
		PDFObject annotObj = getAnnot();
		
		try {
			PDFObject daObj = annotObj.getDictRef("DA");
			if(daObj != null && daObj.getType() == PDFObject.STRING){
				byte[] cmdsData = daObj.getStringValue().getBytes();
				// The page is created only when DA is a string; otherwise null is returned.
				styleCmds = new PDFPage(null, 0);
				Map<String, PDFObject> resources = null;
				// Resources given at construction take precedence over the annotation's DR.
				if(getResourceDict() != null)
					resources = getResourceDict().getDictionary();
				else{
					PDFObject drObj = annotObj.getDictRef("DR");
					if(drObj != null && drObj.getType() == PDFObject.DICTIONARY)
						resources = drObj.getDictionary();
				}
				
				PDFParser parser = new PDFParser(styleCmds, cmdsData, resources, null);
				parser.go(true);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return styleCmds;
	}


	@Override
	public ElementType getType() {
		return ElementType.ControlText;
	}



}
