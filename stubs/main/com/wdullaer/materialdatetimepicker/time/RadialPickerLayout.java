/*
 * Stands in for the material date/time picker library (com.wdullaer.materialdatetimepicker 1.5.1):
 * the app only names this type as a parameter of TimePickerDialog.OnTimeSetListener, and the
 * stand-in passes null for it.
 */
package com.wdullaer.materialdatetimepicker.time;

public class RadialPickerLayout {
}
