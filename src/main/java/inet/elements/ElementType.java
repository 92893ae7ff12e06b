/*
 * Enumerates the element kinds, each with a flag that is true only for Paragraph, Table,
 * TableCell, Header, Footer, Page, Chart and Block. nameLocalized looks up the message key
 * Diff.Enum followed by the constant's name, and getBaseType folds variant kinds into a common
 * one.
 */
package inet.elements;

import inet.i18n.Msg;

import java.io.Serializable;

/**
 * This class represents the possible types of elements which can be stored in
 * PDFDocument
 */
public enum ElementType implements Serializable
{
  Text (false),
  Shape (false),
  Image (false),
  TextWord (false),
  Curve(false),
  Line(false),
  LineHorizontal(false),
  LineVertical(false),
  ControlText(false),
  ControlCheckBox(false),
  ControlSignature(false),
  Annotation (false),
  Paragraph (true),
  Table (true),
  TableCell (true),
  Header (true),
  Footer(true),
  Page(true),
  ControlList(false),
  Chart(true),
  Block(true);

  private final boolean isStructuralType;

  private ElementType (boolean isStructuralType)
  {
    this.isStructuralType = isStructuralType;
  }

  public boolean isStructuralType ()
  {
    return isStructuralType;
  }

  /**
   * 
   * @return Localized name of this <link>ElementType<link>
   */
  public String nameLocalized ()
  {
    return Msg.getMsg ("Diff.Enum." + name());
  }

  /**
   * TextWord maps to Text and LineHorizontal or LineVertical map to Line; every other constant,
   * e.g. Curve, maps to itself.
   */
  public ElementType getBaseType()
  {
      switch (this) {
      case Text:
      case TextWord:
          return Text;
      case Line:
      case LineHorizontal:
      case LineVertical:
          return Line;
          
      default:
          return this;
      }
  }
}
