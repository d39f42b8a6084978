// Stand-in for the host API class javax.baja.control.BEnumWritable: an enum point whose out value
// comes from its priority inputs in1..in16 and its fallback (see BControlPoint.execute).
package javax.baja.control;

import javax.baja.status.BStatus;
import javax.baja.status.BStatusEnum;
import javax.baja.sys.Action;
import javax.baja.sys.BDynamicEnum;
import javax.baja.sys.BEnum;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * Holds only the sixteen priority inputs, the fallback and the emergencyOverride, emergencyAuto
 * and set actions. The library class also has the override and auto actions, which write in8 with
 * an optional duration, along with further properties. Here in8 can only be set directly through
 * setIn8. Each write to an input or the fallback makes BControlPoint.changed run execute again.
 */
public class BEnumWritable extends BEnumPoint implements BIWritablePoint
{
  public static final Property in1 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in2 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in3 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in4 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in5 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in6 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in7 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in8 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in9 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in10 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in11 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in12 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in13 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in14 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in15 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property in16 = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);
  public static final Property fallback = newProperty(0, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null);

  /** Sets in1 to a value. */
  public static final Action emergencyOverride = newAction(Flags.CONFIRM_REQUIRED, BDynamicEnum.DEFAULT, null);
  /** Sets in1 null. */
  public static final Action emergencyAuto = newAction(Flags.CONFIRM_REQUIRED, null);
  /** Sets the fallback. */
  public static final Action set = newAction(0, BDynamicEnum.DEFAULT, null);

  public void setIn8(BStatusEnum v) { set(in8, v, null); }

  public void setFallback(BStatusEnum v) { set(fallback, v, null); }

  public void doEmergencyOverride(BEnum v) { set(in1, new BStatusEnum(v), null); }

  public void doEmergencyAuto() { set(in1, new BStatusEnum(BDynamicEnum.DEFAULT, BStatus.nullStatus), null); }

  public void doSet(BEnum v) { setFallback(new BStatusEnum(v)); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEnumWritable.class);
}
