// Stand-in for the host class com.tridium.platform.BSystemPlatformService: the station service
// that tells about the platform it runs on: the operating system and the hardware product.
package com.tridium.platform;

import javax.baja.sys.BComponent;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BSystemPlatformService extends BComponent
{
  public static final Property osName = newProperty(Flags.READONLY, System.getProperty("os.name", ""), null);
  public static final Property product = newProperty(Flags.READONLY, "", null);

  public String getOsName() { return getString(osName); }

  public String getProduct() { return getString(product); }

  @Override
  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BSystemPlatformService.class);
}
