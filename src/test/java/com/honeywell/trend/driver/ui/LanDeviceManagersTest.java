package com.honeywell.trend.driver.ui;

import static com.honeywell.trend.driver.ui.Site.SYSTEM;
import static com.honeywell.trend.driver.ui.Site.get;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.core.BTrendDevice;
import com.honeywell.trend.driver.core.BTrendLan;
import com.honeywell.trend.driver.core.device.configuration.BDeviceLearnStatus;
import com.honeywell.trend.driver.core.device.configuration.BTrendDeviceIdentity;
import com.honeywell.trend.driver.core.jobs.data.BTrendDeviceEntry;
import com.honeywell.trend.driver.core.jobs.data.BTrendLanEntry;
import com.honeywell.trend.driver.ui.device.BTrendDeviceManager;
import com.honeywell.trend.driver.ui.lan.BTrendLanManager;

import java.util.Arrays;

import javax.baja.sys.BInteger;
import javax.baja.sys.BString;
import javax.baja.ui.Command;
import javax.baja.workbench.mgr.MgrEdit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** The LAN manager on a system and the device manager on a LAN, against the stand-in. */
class LanDeviceManagersTest
{
  /**
   * With false the station starts connected but without LAN 1 or device 20, so each test that
   * needs a LAN adds its own with addLan.
   */
  @RegisterExtension
  static final Site site = new Site(false);

  /** The addresses are in ascending order and hold the one given. */
  static void assertInOrder(int[] addresses, int address)
  {
    // Comparing with a sorted copy checks ascending order; equal neighbours also pass.
    assertArrayEquals(Arrays.stream(addresses).sorted().toArray(), addresses);
    assertTrue(Arrays.stream(addresses).anyMatch(a -> a == address));
  }

  /** Discover lists the system's LANs by address; Add makes Lnnn with "(nnn) label" names. */
  @Test
  void discoveredLansAreAddedByAddress() throws Exception
  {
    BTrendLanManager manager = Site.open(new BTrendLanManager(), SYSTEM);
    Object[] found = Site.discover(manager);
    // Entries are reduced to their LAN addresses, and LAN 20 must be among them.
    assertInOrder(Arrays.stream(found).mapToInt(e -> ((BTrendLanEntry)e).getLanAddress()).toArray(), 20);
    Site.addAll(manager);
    // Add names the LAN L plus its address in three digits, so 20 becomes L020, and the display
    // name puts "(020) " before the label.
    BTrendLan lan = (BTrendLan)get(SYSTEM + "/L020");
    assertEquals(20, lan.getLanAddress());
    assertEquals("(020) LAN 20", lan.getDisplayName(null));
  }

  /** A new LAN at an address in use is not added; at a free one it is, named from its address. */
  @Test
  void newLanAtAnAddressInUseIsSkipped() throws Exception
  {
    // LAN 7 exists before the manager opens, so the new row's address clashes with it.
    site.addLan(7);
    BTrendLanManager manager = Site.open(new BTrendLanManager(), SYSTEM);
    int lans = get(SYSTEM).getChildren(BTrendLan.class).length;
    // The dialog opens with one row; column 1 takes the LAN address.
    MgrEdit edit = manager.getController().promptForNew(null);
    edit.getRows()[0].setCell(edit.getColumns()[1], BInteger.make(7));
    edit.invoke(null);
    // The count is unchanged: the row at address 7 was not added.
    assertEquals(lans, get(SYSTEM).getChildren(BTrendLan.class).length);

    edit = manager.getController().promptForNew(null);
    // The typed "(99) " prefix is replaced by one built from the address, so 9 gives "(009) Plant
    // room" on component L009.
    edit.getRows()[0].setCell(edit.getColumns()[0], BString.make("(99) Plant room"));
    edit.getRows()[0].setCell(edit.getColumns()[1], BInteger.make(9));
    edit.invoke(null);
    assertEquals("(009) Plant room", get(SYSTEM + "/L009").getDisplayName(null));
  }

  /** Two new LANs at one address in use add nothing. */
  @Test
  void twoNewLansAtAnAddressInUseAreBothSkipped() throws Exception
  {
    site.addLan(8);
    BTrendLanManager manager = Site.open(new BTrendLanManager(), SYSTEM);
    int lans = get(SYSTEM).getChildren(BTrendLan.class).length;
    MgrEdit edit = manager.getController().promptForNew(null);
    // A second row of the manager's new types, so both rows ask for address 8.
    edit.addRow(null, manager.getModel().getNewTypes());
    edit.getRows()[0].setCell(edit.getColumns()[1], BInteger.make(8));
    edit.getRows()[1].setCell(edit.getColumns()[1], BInteger.make(8));
    edit.invoke(null);
    // Neither row is added, since both clash with the existing LAN 8.
    assertEquals(lans, get(SYSTEM).getChildren(BTrendLan.class).length);
  }

  /** Discover lists the LAN's devices by address; Add makes Onnn from each entry, learnt; Update
   *  reads the selected devices' identity. */
  @Test
  void discoveredDevicesAreAddedAndUpdated() throws Exception
  {
    // The device manager works on a LAN, so LAN 1 is added first.
    site.addLan(1);
    BTrendDeviceManager manager = Site.open(new BTrendDeviceManager(), SYSTEM + "/L001");
    Object[] found = Site.discover(manager);
    assertInOrder(Arrays.stream(found).mapToInt(e -> ((BTrendDeviceEntry)e).getDeviceIdentity().getDeviceAddress()).toArray(), 20);
    Site.addAll(manager);
    BTrendDevice device = (BTrendDevice)get(SYSTEM + "/L001/O020");
    // The discovered entry for address 20, against which the added device is compared.
    BTrendDeviceEntry entry = (BTrendDeviceEntry)Arrays.stream(found).filter(e -> ((BTrendDeviceEntry)e).getDeviceIdentity().getDeviceAddress() == 20).findFirst().get();
    assertEquals("(020) " + entry.getDeviceIdentity().getDeviceIdentifier(), device.getDisplayName(null));
    // Add leaves the device learnt, with the entry's WComms hex in its identity.
    assertEquals(BDeviceLearnStatus.Success, device.getConfiguration().getLearnStatus());
    BTrendDeviceIdentity id = device.getConfiguration().getIdentification();
    assertEquals(entry.getDeviceIdentity().getHexEncodedWComms(), id.getHexEncodedWComms());

    // Blanking the version string shows whether Update reads it from the device again.
    id.setVersionString("");
    manager.getModel().getTable().select(Arrays.asList(manager.getModel().getRows()).indexOf(device));
    // Update is taken as the controller's last command.
    Command update = (Command)manager.getController().getCommands()[manager.getController().getCommands().length - 1];
    update.invoke();
    // Discover is enabled again only once the update has finished.
    Site.waitFor(() -> manager.getController().discover.isEnabled());
    assertEquals(entry.getDeviceIdentity().getVersionString(), id.getVersionString());
  }
}
