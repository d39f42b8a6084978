// Stand-in for the host API class javax.baja.driver.ui.point.PointModel: the model of a point
// manager: its rows are control points, and New offers the eight standard point types.
package javax.baja.driver.ui.point;

import javax.baja.control.BBooleanPoint;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringPoint;
import javax.baja.control.BStringWritable;
import javax.baja.sys.Type;
import javax.baja.workbench.mgr.MgrModel;
import javax.baja.workbench.mgr.MgrTypeInfo;

public abstract class PointModel extends MgrModel
{
  public static final MgrTypeInfo BOOLEAN_POINT = MgrTypeInfo.make(BBooleanPoint.TYPE);
  public static final MgrTypeInfo BOOLEAN_WRITABLE = MgrTypeInfo.make(BBooleanWritable.TYPE);
  public static final MgrTypeInfo ENUM_POINT = MgrTypeInfo.make(BEnumPoint.TYPE);
  public static final MgrTypeInfo ENUM_WRITABLE = MgrTypeInfo.make(BEnumWritable.TYPE);
  public static final MgrTypeInfo NUMERIC_POINT = MgrTypeInfo.make(BNumericPoint.TYPE);
  public static final MgrTypeInfo NUMERIC_WRITABLE = MgrTypeInfo.make(BNumericWritable.TYPE);
  public static final MgrTypeInfo STRING_POINT = MgrTypeInfo.make(BStringPoint.TYPE);
  public static final MgrTypeInfo STRING_WRITABLE = MgrTypeInfo.make(BStringWritable.TYPE);

  public PointModel(BPointManager manager) { super(manager); }

  @Override
  public MgrTypeInfo[] getNewTypes()
  {
    return new MgrTypeInfo[] { BOOLEAN_POINT, BOOLEAN_WRITABLE, ENUM_POINT, ENUM_WRITABLE, NUMERIC_POINT, NUMERIC_WRITABLE, STRING_POINT, STRING_WRITABLE };
  }

  @Override
  public Type[] getIncludeTypes() { return new Type[] { BControlPoint.TYPE }; }
}
