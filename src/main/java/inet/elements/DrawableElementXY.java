package inet.elements;

/**
 * Element whose position is held as an x and y in page points.
 */
public abstract class DrawableElementXY extends DrawableElement
{
    static final long serialVersionUID = -2210317711530451377L;

    /**
     * Both start at 0 and change only through setX and setY, which subclasses override to track
     * offsets.
     */
    private double x;
    private double y;

    public DrawableElementXY(int pageIndex)
    {
        super(pageIndex);
    }

    @Override
    public double getX()
    {
        return x;
    }

    @Override
    public double getY()
    {
        return y;
    }

    @Override
    public void setX(double x)
    {
        this.x = x;
    }

    @Override
    public void setY(double y)
    {
        this.y = y;
    }
}
