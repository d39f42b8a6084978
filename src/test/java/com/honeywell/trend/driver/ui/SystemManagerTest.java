package com.honeywell.trend.driver.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.honeywell.trend.driver.StationFixture;
import com.honeywell.trend.driver.core.BTrendSystem;
import com.honeywell.trend.driver.ui.system.BTrendSystemManager;

import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.ui.BDialog;
import javax.baja.workbench.mgr.MgrEdit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;


/** The system manager on the network of the example console's station. */
class SystemManagerTest
{
  @RegisterExtension
  final StationFixture station = new StationFixture();
  private BTrendSystemManager manager;

  @BeforeEach
  void start() throws Exception
  {
    station.start();
    manager = new BTrendSystemManager();
    manager.loadValue(station.network(), null);
  }

  @AfterEach
  void noDialogUser()
  {
    BDialog.setUser(content -> { });
  }

  /** New: the row's typed name goes in; the network numbers the system. Edit: the site id the
   *  display name shows is stripped for the dialog and put back on commit. */
  @Test
  void newSystemIsNumberedAndEditKeepsItsSiteDisplayName() throws Exception
  {
    MgrEdit edit = manager.getController().promptForNew(null);
    edit.getRows()[0].setCell(edit.getColumns()[0], BString.make("Boiler House"));
    edit.invoke(null);
    BTrendSystem system = (BTrendSystem)manager.getTarget().get("SITE00001");
    assertEquals("(SITE00001) Boiler House", system.getDisplayName(null));

    BDialog.setUser(dialog -> assertEquals("Boiler House", ((MgrEdit)dialog).getRows()[0].getName()));
    manager.getModel().getTable().select(0);
    manager.getController().edit.invoke();
    assertEquals("SITE00001", system.getName());
    assertEquals("(SITE00001) Boiler House", system.getDisplayName(null));
  }

  /** Edit renames a system to the id typed in; an id beyond five digits is refused. */
  @Test
  void editedSiteIdRenamesTheSystemWithinFiveDigits() throws Exception
  {
    station.addSystem();
    BTrendSystem system = (BTrendSystem)manager.getTarget().get("SITE00001");
    int[] id = { 42 };
    BDialog.setUser(dialog -> ((MgrEdit)dialog).getRows()[0].setCell(((MgrEdit)dialog).getColumns()[1], BInteger.make(id[0])));
    manager.getModel().getTable().select(0);
    manager.getController().edit.invoke();
    assertEquals("SITE00042", system.getName());
    assertEquals(42, system.getTrendSystemId());
    assertEquals("(SITE00042) Main", system.getDisplayName(null));

    id[0] = 100000;
    assertThrows(RuntimeException.class, () -> manager.getController().edit.invoke());
    assertEquals("SITE00042", system.getName());
  }
}
