/*
 * PDFText holds one placed text run: the string, per-character widths, optional kerning, font
 * info, paints, and the text matrix, plus bounds, height, whitespace widths and an italic hint
 * that the constructor derives once. compare checks a reference element field by field with
 * tolerances, either returning at the first mismatch or, in verbose mode, logging every
 * difference. writeElement and readTextElement form a binary round trip that must keep one field
 * order; the reader rebuilds the element through the constructor and then overwrites bounds,
 * whitespace widths and height with the stored values. setX and setY shift the bounds and the
 * matrix translation together.
 */
package inet.elements;

import com.sun.pdfview.font.PDFFont;
import com.sun.pdfview.font.PDFFontDescriptor;
import com.sun.pdfview.font.PDFGlyph;

import inet.BaseUtils;
import inet.FontInfoCache;
import inet.PDFFontToUnicodeMap;
import inet.PDFObjectList;

import java.awt.Font;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * this class represents a pure text element like one pdf TJ operator.
 * 
 *
 */
public class PDFText extends DrawableElement {
	static final long serialVersionUID = 999238012010077L;
	private String text;
	private float fontSize; // a font size
	private double estimatedSlope;
	/**
	 * Filled by AffineTransform.getMatrix in the order scaleX, shearY, shearX, scaleY, translateX,
	 * translateY; m[4] and m[5] are the position that compare checks and that setX/setY shift.
	 */
	private double[] m=null;  //transformation matrix at the current rendering state.
	private PDFFontDescriptor descriptor;

	/**
	 * Summed by getTextWidth; may be longer than the text, in which case getCharacterWidths trims
	 * it.
	 */
	private double[] charWidths; // the width of each character
	/**
	 * Expected to hold text.length()+1 entries; a different length is only logged. It is not
	 * written by writeElement, so read elements have none.
	 */
	private double[] kerning;

	private Rectangle2D clip; //contains the current clipping area
	/**
	 * -1 marks the cached sum of charWidths as not yet computed.
	 */
	private double textWidth = -1;
	private double textHeight;
	private Rectangle2D bounds;
	// the whitespace dimensions of the font (may be corrupt)
	private int wsWidth;
	/**
	 * wsWidth multiplied by the matrix scale and rounded; equals wsWidth for an identity
	 * transform.
	 */
	private int wsWidthScaled;
	
	//style and borders
	private boolean underline = false;
	private boolean strikethrough = false;
	private int border = 0;
	private final FontInfoCache.FontInfo fontInfo;
	private Paint strokePaint;
	private Paint fillPaint;
	
	
	
	//store hints for rendering styles that cannot be encoded in the model
	private int styleOverride;
	/**
	 * True when the font gave no positive whitespace width and wsWidth was derived from the text
	 * height instead.
	 */
	private boolean wsWidthArtificial;
	
	public PDFText(FontInfoCache.FontInfo font,PDFFontDescriptor fontDes,
			float fontSize_,AffineTransform transform, String text, Paint fillPaint, Paint strokePaint,
			double[] widths,double[] kerning){
		super(0);
		this.fontInfo=font;
		// NUL characters become spaces, so "a\0b" turns into "a b"; the length is kept, so the
		// widths stay aligned with the characters.
		if(text.contains(String.valueOf('\0'))){
			char[] chars=text.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				if(chars[i]==0){
					chars[i]=' ';
				}
			}
			text=new String(chars);
		}
		
		this.text=text;		
		this.descriptor=fontDes;
		setFillPaint(fillPaint);
		setStrokePaint(strokePaint);
		// The arrays are cloned, so later changes by the caller do not reach this element.
		this.charWidths=(widths!=null? widths.clone():null);
		this.kerning=(kerning!=null? kerning.clone():null);
		// A kerning length other than text length plus one is only logged; construction goes on.
		if(kerning!=null && kerning.length!=text.length()+1){
			Logger.getRootLogger().error("KERNING ERROR");
		}
		m=new double[6];
		transform.getMatrix(m);
		//estimate slope
		if(m[0]!=0){
			estimatedSlope=-m[1]/m[0];	
		}else{
			if (m[1]>0)
				estimatedSlope=Double.NEGATIVE_INFINITY;			
			else
				estimatedSlope=Double.POSITIVE_INFINITY;
		}
		
		//heuristic to improve vertical size
		textHeight=fontInfo.getAscend(1)*(int)(fontSize_*20);
		textHeight=Math.ceil(textHeight);
		textHeight=textHeight/20f;
		
		// Truncated to int; at zero or below it falls back to five times the height, e.g. 7.2
		// gives 36.
		wsWidth=(int)fontInfo.getWSWidth(fontSize_);
		if(wsWidth<=0){
			wsWidth=(int)(textHeight*5);
			wsWidthArtificial=true;
		}
		// The scale is the length of the matrix's first column: m[0]=2, m[1]=0 gives 2, so size 10
		// is stored as 20. writeElement divides it back out.
		if (!transform.isIdentity()){
			double scale=Math.sqrt(m[0]*m[0]+m[1]*m[1]);
			wsWidthScaled= (int) Math.round(wsWidth*scale);
			this.fontSize=(float) (fontSize_*scale);
		}else{
			wsWidthScaled=wsWidth;
			this.fontSize=fontSize_;
		}
		// Must follow the width and height setup, since the bounds are built from getTextWidth()
		// and textHeight.
		calculateBounds(transform,getTextWidth(),getTextHeight());
		// a non zero shear in the x-direction results in an italic style
		if (transform.getShearX()!=0){
			double shear=Math.abs(transform.getShearX()/transform.getScaleX());
			if(shear>=0.15 && shear<=1){
				styleOverride |= Font.ITALIC;				
			}
			
		}
	}
	
	//set the bounds of this element
	public void calculateBounds(AffineTransform transform,double textWidth,double textHeight){
		// Fast path for the y-flipped matrix (1,0,0,-1): the bounds start at the translation with
		// a negative height.
		if (transform.getScaleX()==1 && transform.getShearX()==0 &&
				transform.getScaleY()==-1 && transform.getShearY()==0){
			bounds=new Rectangle2D.Double(transform.getTranslateX(),transform.getTranslateY(),
				getTextWidth(),-textHeight);
		}else{
			// Otherwise the rectangle (0, height, width, -height) is transformed. If its y ends
			// more than 0.5 from the y translation, it is flipped onto its other edge: y=100,
			// height=12 becomes y=112, height=-12.
			bounds=BaseUtils.createTransformedBounds(transform,new Rectangle2D.Double(0,textHeight,
				getTextWidth(),-textHeight));
			if (Math.abs(transform.getTranslateY()-bounds.getY())>0.5){
				//there is a deviation
				bounds=new Rectangle2D.Double(bounds.getX(), bounds.getY()+bounds.getHeight(),bounds.getWidth(), -bounds.getHeight());
			}
		}
	}
	
	
	public int getWhitespaceWidth(){
		return wsWidth;
	}
	public int getWhitespaceWidthScaled(){
		return wsWidthScaled;
	}
	
	@Override
	public void printProperties(){
		super.printProperties();
		Logger.getRootLogger().debug("Text: "+text);
		if (Logger.getRootLogger().isDebugEnabled()){
			System.out.print("characters: ");
			// Prints each character code in hex, so "Ab" prints "41, 62".
			for(int i=0;i<text.length();i++){
				if(i!=0){
					System.out.print(", ");
				}
				System.out.print(Integer.toHexString(text.charAt(i)));
			}
			System.out.println();
		}
		logPaint(PAINT_TYPE_FILL_ID);
		logPaint(PAINT_TYPE_STROKE_ID);

		Logger.getRootLogger().debug("Font properties: ");
		if(descriptor!=null)
			Logger.getRootLogger().debug( "flags: " +
					descriptor.getFlags());
		Logger.getRootLogger().debug("font name: "+ fontInfo.getFamilyName());
		Logger.getRootLogger().debug("font type: "+fontInfo.getType());
		Logger.getRootLogger().debug("font size: "+fontSize);
		if(m!=null && Logger.getRootLogger().isDebugEnabled()){
			printMatrix();
		}
		Logger.getRootLogger().debug("the length of the text: "+getTextWidth());
	}
	
	public String getText() {
		return text;
	}
	
	public void setText(String text){
		this.text=text;
	}
	
	public double getTextSlope(){
		return estimatedSlope;
	}
	
	public FontInfoCache.FontInfo getFontInfo() {
		return fontInfo;
	}
	
	private void printMatrix(){
		Logger.getRootLogger().debug("current transform:");
		if(m==null){
			Logger.getRootLogger().debug("null");
			return;
		}
		for (int i=0;i<m.length;i++){
			if (i!=0){
				System.out.print("; ");
			}
			// The US locale gives a dot decimal separator; "0.0##" prints one to three fraction
			// digits, so 0.5 gives "0.5" and 1.23456 gives "1.235".
			DecimalFormat format = (DecimalFormat)
			DecimalFormat.getInstance(Locale.US);
			format.applyPattern("0.0##");
			String num=format.format(m[i]);
			System.out.print("m["+i+"]= "+num);
		}
		System.out.println();
	}
	
	public double getTextHeight(){
		return textHeight;
	}
	
	/**
	 * 
	 * @param s <code>String</code> to translate to a string of hex values
	 * @return a <code>String</code> representation of the hex values appended with '<' and '>'
	 */
	private static String toHex(String s){
		StringBuilder builder=new StringBuilder();
		builder.append('<');
		for (int i = 0; i < s.length(); i++) {
			builder.append(String.format("%02x", (int)s.charAt(i)));
		}
		builder.append('>');
		
		return builder.toString();
	}

	@Override
	public boolean compare(DrawableElement ref,boolean verbose){
		if (!(ref instanceof PDFText)){
			if (verbose)
				Logger.getRootLogger().debug("incorrect type of reference element for PDFText: "+ref.getClass());
			return false;
		}
		boolean status=(this.getType()==ref.getType());
		if (!status && !verbose){
			return false;
		}
		PDFText target=(PDFText)ref;

		double v1=m[4];
		double v2=target.m[4];

		// ACCURACY is the shared tolerance for positions, heights and widths.
		if (status && Math.abs(v1-v2)>ACCURACY){
			if (verbose){
				Logger.getRootLogger().debug("Different X-Positions: "+v1 +" and " +v2);
				status=false;
			}
			else{
				return false;
			}
		}
		v1=m[5];
		v2=target.m[5];
		
		if (status && Math.abs(v1-v2)>ACCURACY){
			if (verbose){
				Logger.getRootLogger().debug("Different Y-Positions: "+v1 +" and " +v2);
				status=false;
			}
			else{
				return false;
			}
		}

		double h1=getTextHeight();
		double h2=target.getTextHeight();

		if(status && Math.abs(h1-h2) > ACCURACY){
			// With different sizes, the heights are cross-multiplied and allowed to differ by
			// 1.25: a height of 7.2 at size 10 against 14.4 at size 20 gives 144 against 144, a
			// match.
			if (fontSize!=target.fontSize){
				double h1_=getTextHeight()*target.fontSize;
				double h2_=target.getTextHeight()*fontSize;
				if (Math.abs(h1_-h2_)>1.25){
					if(verbose){
						status=false;
						Logger.getRootLogger().debug("Different text height: "+h1_ +" and " +h2_);
					}else{
						return false;
					}
				}
			}else{
				if(verbose){
					status=false;
					Logger.getRootLogger().debug("Different text height: "+h1 +" and " +h2);
				}else{
					return false;
				}
			}
		}


		h1=getTextWidth();
		h2=target.getTextWidth();

		// The retry happens only when this element has kerning. Both cached widths are cleared and
		// summed again; the first width is reduced by the difference of the two last character
		// widths, and the target's by the difference of the two first widths when this element has
		// more than one width.
		if(status && Math.abs(h1-h2) > ACCURACY&& kerning !=null){
			this.textWidth=-1;
			target.textWidth=-1;
			double removeFirst=(charWidths.length>0)?charWidths[charWidths.length-1]:0;
			double removeSecond=(target.charWidths.length>0)?target.charWidths[target.charWidths.length-1]:0;
			h1=getTextWidth()-(removeFirst-removeSecond);
			h2=target.getTextWidth()-(charWidths.length>1&&target.charWidths.length>0?(target.charWidths[0]-charWidths[0]):0);
		}
		if(status && Math.abs(h1-h2) > ACCURACY){
			if(verbose){
				status=false;
				Logger.getRootLogger().debug("Different text width: "+h1 +" and " +h2);
			}else{
				return false;
			}
		}
		String s1=getText();
		String s2=target.getText();
		if(!s1.replace('\u00A0', ' ').replace('\u2010', '-').equals(s2.replace('\u00A0', ' ').replace('\u2010', '-').replace('\u00A0', ' '))){
			if(verbose){
				status=false;
				Logger.getRootLogger().debug("texts differ: '"+toHex(s1) +"' and '" +toHex(s2)+ "'"+fontInfo.getFontName());
			}else{
				return false;
			}
		}
		//check if fontname matches
		if(!fontInfo.getFamilyName().equals(target.getFontInfo().getFamilyName())){
			if(verbose){
				status=false;
				Logger.getRootLogger().debug("fonts differ: '"+fontInfo.getFamilyName() +"' and '" +target.getFontInfo().getFamilyName()+ "'");
			}else{
				return false;
			}
		}
		// Sizes match if this size times this matrix's scale is within 0.75 of the target size, or
		// the reverse: size 10 against 20 at scale 2 matches.
		if(fontSize!=target.fontSize){
			//the ratios may be different and at this point normalized
			double scale= Math.sqrt(m[0]*m[0]+m[1]*m[1]);			
			if(Math.abs(fontSize*scale - target.fontSize) > 0.75f && Math.abs(fontSize- target.fontSize*scale) > 0.75f){
				if(verbose){
					status=false;
					Logger.getRootLogger().debug("font sizes differ: '"+fontSize +"' and '" +target.fontSize+ "'");
				}else{
					return false;
				}
			}
		}

		
		// Two null paints are equal; a non-null paint is compared with equals.
		if((this.getFillPaint()==null && target.getFillPaint()!=null) || 
				(getFillPaint()!=null && !getFillPaint().equals(target.getFillPaint()))){
			if(verbose){
				status=false;
				Logger.getRootLogger().debug("fill paint values differ: '"+getFillPaint() +"' and '" +target.getFillPaint()+ "'");
			}else{
				return false;
			}			
		}
		
		if((getStrokePaint()==null && target.getStrokePaint()!=null) ||
				(getStrokePaint()!=null && !getStrokePaint().equals(target.getStrokePaint()))){
			if(verbose){
				status=false;
				Logger.getRootLogger().debug("stroke paint values differ: '"+getStrokePaint() +"' and '" +target.getStrokePaint()+ "'");
			}else{
				return false;
			}
		}
		return status;
	}
	/**
	 * Reads the fields in writeElement's order: family name, subtype name, unscaled size, six
	 * matrix values, text, width count and widths, fill, stroke, two discarded doubles, serialized
	 * bounds, two whitespace ints and the height. Kerning is not stored, so it is null.
	 */
	public static PDFText readTextElement(DataInputStream in,PDFObjectList objList) throws IOException {
		final String pdfFontName=BaseUtils.readString(in);
		// Enum valueOf throws IllegalArgumentException for an unknown subtype name.
		final PDFFont.Subtype fontType=PDFFont.Subtype.valueOf(BaseUtils.readString(in));
		float fontSize=in.readFloat();
		double[] matrixElements=new double[6];
		for (int i = 0; i < matrixElements.length; i++) {
			matrixElements[i]=in.readDouble();
		}
		AffineTransform transform=new AffineTransform(matrixElements);
		String text=BaseUtils.readString(in);
		//read widths
		int widthCount=in.readInt();
		double[] widths=null;
		// A count that differs from the text length is only logged; a negative count yields an
		// empty width array.
		if(widthCount!=text.length()){
			Logger.getRootLogger().error("length of text: "+text+" and length of metrics differ: "+widthCount+" and " +text.length());
		}
		if(widthCount >=0){
			widths=new double[widthCount];
			for (int i = 0; i < widths.length; i++) {
				widths[i]=in.readDouble();
			}
		}else{
			widths=new double[0];
		}
		Paint fillPaint = BaseUtils.readPaint(in);
		Paint strokePaint=BaseUtils.readPaint(in);
		//read font...
		
		final PDFFont dummyFont=new PDFFont(pdfFontName,null){

			@Override
			public PDFFont.Subtype getSubtype() {
				return fontType;
			}

			@Override
			public int getStyle() {
				return -1;
			}

			@Override
			public String getBaseFont() {
				return pdfFontName;
			}
			@Override
			public PDFGlyph getGlyph(char src, String name, boolean vertical) {
				return null;
			}
			@Override
			public PDFFontToUnicodeMap getUnicodeMapping() {
				return null;
			}
			@Override
			public Font getAWTFont() {
				
				return null;
			}			
		};
		
		FontInfoCache.FontInfo fontInfo=new FontInfoCache.FontInfo(dummyFont,objList.isCrystalReportExport());
		
		//create element
		//fontInfo, float fontSize, a transformation matrix, String text, Paint fillColor, Paint strokeColor, double widths
		PDFText pdfText=new PDFText(fontInfo,null,fontSize,transform,text,fillPaint,strokePaint,widths,null);
		//restore additional properties manually
		
		//skip the stored coordinates
		in.readDouble();
		// The two doubles at this position are read and dropped.
		in.readDouble();
		try{
			// Each writeElement call opens its own ObjectOutputStream with its own header, so a
			// fresh ObjectInputStream is opened here. Only Rectangle2D.Double, Rectangle2D.Float
			// and Rectangle resolve; any other class, or a proxy, raises InvalidClassException.
			ObjectInputStream objIn=new ObjectInputStream(in){
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					String name=desc.getName();
					if(!name.equals(Rectangle2D.Double.class.getName()) &&
							!name.equals(Rectangle2D.Float.class.getName()) &&
							!name.equals(java.awt.Rectangle.class.getName())){
						throw new InvalidClassException(name, "unexpected class for element bounds");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("proxy", "unexpected class for element bounds");
				}
			};
			pdfText.bounds=(Rectangle2D)objIn.readObject();
		}catch (ClassNotFoundException e) {
			// ClassNotFoundException is wrapped so that callers handle only IOException.
			throw new  IOException(e);
		}
		
		// These stored values overwrite the ones the constructor derived.
		pdfText.wsWidth=in.readInt();
		pdfText.wsWidthScaled=in.readInt();
		
		pdfText.textHeight=in.readDouble();
		return pdfText;
	}
	
	@Override
	public void writeElement(DataOutputStream out) throws IOException{
		BaseUtils.writeString(getFontInfo().getFamilyName(), out);
		BaseUtils.writeString(getFontInfo().getType().name(), out);
		// The size is divided by the same matrix scale the constructor applied, so the reader's
		// constructor rebuilds it: a stored 20 at scale 2 is written as 10.
		float fontSize=this.fontSize;
		AffineTransform transform=new AffineTransform(m);
		if(!transform.isIdentity()){
			double scale=Math.sqrt(m[0]*m[0]+m[1]*m[1]);
			//reverse the scaling applied in the constructor
			fontSize=(float)(this.fontSize/scale);
		}
		out.writeFloat(fontSize);
		for (int i = 0; i < m.length; i++) {
			out.writeDouble(m[i]);
		}
		
		BaseUtils.writeString(text, out);
		int length=charWidths.length;
		out.writeInt(length);
		for(int i=0;i<length;i++){
			out.writeDouble(charWidths[i]);
		}
		
		BaseUtils.writePaint(getFillPaint(), out);
		BaseUtils.writePaint(getStrokePaint(), out);
				
		writeCoordinates(out);
		
		//write basic extended properties
		ObjectOutputStream objOut=new ObjectOutputStream(out);
		objOut.writeObject(bounds);
		out.writeInt(wsWidth);
		out.writeInt(wsWidthScaled);
		out.writeDouble(textHeight);
	
	}

	/**
	 * Trims the array to the text length in place when it is longer. It returns the internal
	 * array, not a copy.
	 */
	public double[] getCharacterWidths() {
		int length=getText().length();
		if(charWidths.length>length){
			double[] tmp=new double[length];
			System.arraycopy(charWidths, 0, tmp, 0, length);
			charWidths=tmp;
		}
		return charWidths;
	}
	
	public double getTextWidth() {
		// The widths are summed once and cached until textWidth is set back to -1.
		if(textWidth==-1){
			textWidth=0;
			for (int i = 0; i < charWidths.length; i++) {
				textWidth+=charWidths[i];
			}
		}
		return textWidth;
	}
	
	public double[] getKerningArray(){
		return kerning;
	}
		
	public Rectangle2D getClip() {
		return clip;
	}

	public void setClip(Rectangle2D clip) {
		this.clip = clip;
	}
	
	/**
	 * Returns the internal array, so any change moves the position that compare and the bounds
	 * rely on.
	 */
	public double[] getTransformMatrix(){
		return m;
	}
	
	public boolean isUnderlined() {
		return underline;
	}
	public void setUnderlined(boolean underline){
		this.underline=underline;
	}
	public void setStrikethrough(boolean strikethrough){
		this.strikethrough=strikethrough;
	}
	
	public boolean isStrikethrough(){
		return strikethrough;
	}
	
	public void setBorder(int border){
		// Values outside 0..15 are ignored, keeping the previous border.
		if (border<0 || border >15)
			return; //invalid border
		this.border=border;
	}
	
	public int getBorder(){
		return border;
	}
	
	public boolean hasBorder(){
		return border>0;
	}
	@Override
	public Rectangle2D getBounds() {
		return bounds;
	}

	@Override
	public double getX() {
		return bounds.getX();
	}

	@Override
	public double getY() {
		return bounds.getY();
	}

	@Override
	public void setX(double newX) {
		// The bounds and the x translation move by the same delta: moving x from 100 to 110 adds
		// 10 to m[4].
		double diffx=newX-bounds.getX();
		bounds.setRect(newX, bounds.getY(),bounds.getWidth(),bounds.getHeight());
		this.m[4]+=diffx;
	}

	@Override
	public void setY(double newY) {
		if(text.contains("The legend")){
			System.out.println();
		}
		// Moves the y translation by the same delta as the bounds.
		double diffy=newY - bounds.getY();
		bounds.setRect(bounds.getX(), newY, bounds.getWidth(),bounds.getHeight());
		this.m[5]+=diffy;
	}
	

	@Override
	public String toString(){
		return "\""+ text+"\" ("+bounds.getX()+","+bounds.getY()+","+bounds.getWidth()+","+bounds.getHeight()+")";
	}
	

	public float getFontSize() {
		return fontSize;
	}

	@Override
	public int getCompareHash(){
		// Only the text is hashed, so equal texts at different positions share a hash.
		return text.hashCode();
	}

	@Override
	public double getRotation() {
		// Angle in radians of the matrix's first column; m[0]=0 and m[1]=1 give π/2.
		return Math.atan2(m[1], m[0]);
	}
	
	public int getStyleOverride(){
		return styleOverride;
	}

	@Override
	public ElementType getType() {
		return ElementType.Text;
	}
	
	public void setStrokePaint(Paint strokePaint){
		this.strokePaint=strokePaint;
	}

	public void setFillPaint(Paint fillPaint){
		this.fillPaint=fillPaint;
	}
	
	@Override
	public Paint getStrokePaint() {
		return strokePaint;
	}

	@Override
	public Paint getFillPaint() {
		return fillPaint;
	}

	@Override
	public String getLabel() {		
		return text;
	}
	
	@Override
	public void accept(ElementVisitor visitor){
		visitor.visit(this);
	}
	
	public boolean hasArtificialWhiteSpace(){
		return wsWidthArtificial;
	}
}
