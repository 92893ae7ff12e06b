/*
 * Signature field control that keeps only the shared control parsing; it reports its own element
 * type and a compare hash of zero.
 */
package inet.elements.controls;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFObject;

import inet.PDFObjectList;
import inet.elements.ElementType;

public class PDFSignatureControl extends PDFControl{

	/**
	 * Creates a signature control
	 */
	public PDFSignatureControl(PDFObject annot, PDFObject parent,
			PDFObjectList list, int elemIndex, PDFObject resourceDict,PDFFile file) {
		super(annot, parent, list, elemIndex, resourceDict);
		
		//TODO implement signature fill
	}
	
	@Override
	public int getCompareHash(){
		return 0;
	}

	@Override
	public ElementType getType() {
		return ElementType.ControlSignature;
	}

}
