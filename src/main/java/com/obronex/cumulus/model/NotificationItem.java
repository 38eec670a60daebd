/*
 * Describes one entry in the system-status list, either an alarm raised by an ErrorSource or a
 * lost connection to it, and maps it to header and description string resources. The kind is fixed
 * by the constructor used: alarm entries carry an ErrorEntry, lost-connection entries carry none,
 * so both resource lookups check the kind before reading the alarm. NAME_ORDER sorts entries by
 * the source's description for display.
 */
package com.obronex.cumulus.model;

import android.util.Log;

import com.obronex.cumulus.status.ErrorSource;
import com.obronex.dna.icon.R;

import java.text.Collator;
import java.util.Comparator;

public class NotificationItem {
  /**
   * Declaration order matters: NAME_ORDER breaks ties by ordinal, putting Alarm before
   * LostConnection.
   */
  public enum AlarmKind { Alarm, LostConnection }

  private final ErrorSource house;
  /**
   * Null for LostConnection entries.
   */
  private final ErrorSource.ErrorEntry alarm;
  private final AlarmKind kind;

  /**
   * Compares descriptions with the default-locale Collator, so order follows the user's language
   * rather than raw char codes. For the same source an alarm entry sorts before its
   * lost-connection entry, and two alarms of one source compare as 0 and keep their input order
   * under a stable sort.
   */
  public static final Comparator<NotificationItem> NAME_ORDER = new Comparator<NotificationItem>() {
    @Override
    public int compare(NotificationItem object1, NotificationItem object2) {
      return compareItems(object1, object2);
    }

    public int compareItems(NotificationItem a, NotificationItem b) {
      int phoneOrder = Collator.getInstance().compare(a.house.getDescription(),
        b.house.getDescription());
      return phoneOrder != 0 ? phoneOrder : a.kind.compareTo(b.kind);
    }

  };

  public int getHeaderRes() {
    // Checked first because alarm is null for this kind and reading its type would throw.
    if (kind == AlarmKind.LostConnection) {
      return R.string.system_status_lost_connection_header;
    }

    return headerResFor(alarm.getType());
  }

  /**
   * Return the alarm header.
   * If the alarm is not  recognized then 0 is returned.
   */
  public static int headerResFor(final ErrorSource.ErrorType alarmType) {
    // A null type throws NullPointerException from the switch. DISCONNECTED shares the
    // room-thermostat header, and CM_COMM_LOST, SLAVE_COMM_LOST and UNKNOWN_ERROR all share the
    // unknown-error header.
    switch (alarmType) {
      case DISCONNECTED:
      case ROOM_T_COMM_LOST:
        return R.string.system_status_alarm_lost_communication_to_rt_header;
      case SHORT_CIRCUITED:
        return R.string.system_status_alarm_short_circuit_header;
      case OVERHEAT:
        return R.string.system_status_alarm_overheat_header;
      case UNRECOVERABLE:
        return R.string.system_status_alarm_unrecoverable_header;
      case LOW_BATTERY:
        return R.string.system_status_alarm_low_battery_header;
      case ACTUATOR_DEFECTIVE:
        return R.string.system_status_alarm_actuator_defective_header;
      case CM_COMM_LOST:
        return R.string.system_status_alarm_unkown_error_header;
      case EXPANSION_COMM_LOST:
        return R.string.system_status_alarm__communication_lost_to_expansion_module_header;
      case RADIO_COMM_LOST:
        return R.string.system_status_alarm_communication_lost_to_radio_module_header;
      case REPEATER_COMM_LOST:
        return R.string.system_status_alarm_communication_lost_to_repeater_module_header;
      case SLAVE_COMM_LOST:
        return R.string.system_status_alarm_unkown_error_header;
      case UNKNOWN_ERROR:
        return R.string.system_status_alarm_unkown_error_header;
      default:
        Log.d("NotificationItem", "Unknown alarm in system status");
        return 0;
    }
  }

  public int getDescriptionRes() {
    if (kind == AlarmKind.LostConnection) {
      return R.string.system_status_lost_connection_description;
    }

    // Uses the same grouping as headerResFor, so header and description come in matching pairs; a
    // new ErrorType has to be added to both switches or it falls through to 0.
    switch (alarm.getType()) {
      case DISCONNECTED:
      case ROOM_T_COMM_LOST:
        return R.string.system_status_alarm_lost_communication_to_rt_description;
      case SHORT_CIRCUITED:
        return R.string.system_status_alarm_short_circuit_description;
      case OVERHEAT:
        return R.string.system_status_alarm_overheat_description;
      case UNRECOVERABLE:
        return R.string.system_status_alarm_unrecoverable_description;
      case LOW_BATTERY:
        return R.string.system_status_alarm_low_battery_description;
      case ACTUATOR_DEFECTIVE:
        return R.string.system_status_alarm_actuator_defective_description;
      case CM_COMM_LOST:
        return R.string.system_status_alarm_unkown_error_description;
      case EXPANSION_COMM_LOST:
        return R.string.system_status_alarm__communication_lost_to_expansion_module_description;
      case RADIO_COMM_LOST:
        return R.string.system_status_alarm_communication_lost_to_radio_module_description;
      case REPEATER_COMM_LOST:
        return R.string.system_status_alarm_communication_lost_to_repeater_module_description;
      case SLAVE_COMM_LOST:
        return R.string.system_status_alarm_unkown_error_description;
      case UNKNOWN_ERROR:
        return R.string.system_status_alarm_unkown_error_description;
      default:
        Log.d("NotificationItem", "Unknown alarm in system status");
        return 0;
    }
  }

  public NotificationItem(ErrorSource house, ErrorSource.ErrorEntry alarm) {
    this.house = house;
    this.alarm = alarm;
    // This constructor always makes an Alarm entry; a null alarm passed here fails later when
    // getHeaderRes reads its type.
    kind = AlarmKind.Alarm;
  }

  public NotificationItem(ErrorSource house) {
    this.house = house;
    kind = AlarmKind.LostConnection;
    alarm = null;
  }

  public ErrorSource getHouse() {
    return house;
  }
}
