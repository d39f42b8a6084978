package com.honeywell.trend.driver.fe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.honeywell.trend.driver.StationFixture;
import com.honeywell.trend.driver.comm.linklayer.profiles.BVCncCommunicationProfiles;
import com.honeywell.trend.driver.core.BTrendBitString;
import com.honeywell.trend.driver.core.BTrendNetwork;

import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.ui.BCheckBox;
import javax.baja.ui.BRadioButton;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.workbench.BWbShell;
import javax.baja.workbench.CannotSaveException;

import org.junit.jupiter.api.Test;

/** The bit string field editor and the vCNC connection profile field editor. */
class FieldEditorsTest
{
  static final BMouseEvent PRESS = new BMouseEvent(1, 1);

  /** A box per bit of the value's length, ticked as its bits are; a tick marks the editor
   *  modified, and Save makes a value of the ticked bits of that length. */
  @Test
  void bitStringEditorSavesTheTickedBits() throws Exception
  {
    BTrendBitStringFE fe = new BTrendBitStringFE();
    fe.loadValue(BTrendBitString.make(0b101, 3, 7), null);
    BComponent boxes = (BComponent)fe.get("content");
    BCheckBox bit2 = (BCheckBox)boxes.get("b2");
    BCheckBox bit4 = (BCheckBox)boxes.get("b4");
    assertTrue(((BCheckBox)boxes.get("b3")).isSelected());
    assertFalse(bit2.isSelected());
    assertFalse(bit4.isVisible());

    bit4.mousePressed(PRESS);
    assertFalse(fe.isModified());
    bit2.mousePressed(PRESS);
    assertTrue(fe.isModified());
    assertEquals(BTrendBitString.make(0b111, 3), fe.saveValue());
  }

  /** The button of the loaded profile's kind is selected; Save gives the ord of the network's first
   *  profile of the selected kind, and fails when the network has none. */
  @Test
  void profileEditorSavesTheNetworksProfileOfTheSelectedKind() throws Exception
  {
    try (StationFixture station = new StationFixture().start())
    {
      BTrendNetwork network = station.network();
      BVCncCommunicationProfiles profiles = network.getVCncUsageProfiles();
      BWbShell shell = new BWbShell();
      shell.hyperlink(network.getNavOrd());
      BVCncConnectionProfileFE fe = new BVCncConnectionProfileFE();
      shell.add(null, fe);
      fe.loadValue(profiles.getPermanentAlarmConnection().getNavOrd(), null);
      BRadioButton[] buttons = ((BComponent)fe.get("content")).getChildren(BRadioButton.class);
      assertTrue(buttons[0].isSelected());
      assertSame(profiles.getPermanentAlarmConnection(), ((BOrd)fe.saveValue()).get());

      buttons[1].mousePressed(PRESS);
      assertTrue(fe.isModified());
      assertSame(profiles.getLanOnDemandConnection(), ((BOrd)fe.saveValue()).get());

      profiles.getLanOnDemandConnection().setPermanentConnection(true);
      assertThrows(CannotSaveException.class, fe::saveValue);
    }
  }
}
