/*
 * Form inputs: a hint-decorated text field with a length cap, date and time fields that show their
 * value as tappable text and open a picker dialog, and an equal-width segmented switch. The date
 * and time fields exchange plain strings, "yyyy-MM-dd" and "HH:mm", with their callers, and range
 * checks compare those strings directly.
 */
package com.pritarel.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** 输入框（默认单行）：空值时显示 hint，输入截到 maxLength；密码框传 PasswordVisualTransformation。 */
@Composable
fun SimpleTextField(
    value: String,
    hint: String,
    onChange: (String) -> Unit,
    keyboardType: KeyboardType = KeyboardType.Text,
    maxLength: Int = Int.MAX_VALUE,
    modifier: Modifier = Modifier,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = true,
) {
    // Input longer than maxLength is cut with take. With maxLength 11, pasting 13 characters keeps
    // the first 11.
    BasicTextField(
        value = value,
        onValueChange = { onChange(it.take(maxLength)) },
        modifier = modifier,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        textStyle = TextStyle(color = Pal.ink, fontSize = rpxText(26)),
        cursorBrush = SolidColor(Pal.ink),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        decorationBox = { inner ->
            Box {
                // The hint is drawn only while value is empty, with the editable text on top of
                // it.
                if (value.isEmpty()) Text(hint, color = Pal.ink30, fontSize = rpxText(26))
                inner()
            }
        },
    )
}

/** 可点的取值文字：有值显示值，否则显示占位。 */
@Composable
private fun PickText(value: String, placeholder: String, onClick: () -> Unit) {
    // An empty value shows the placeholder in the lighter ink30 colour.
    Text(
        value.ifEmpty { placeholder },
        color = if (value.isEmpty()) Pal.ink30 else Pal.ink,
        fontSize = rpxText(26),
        modifier = Modifier.clickable(onClick = onClick),
    )
}

/**
 * Formats and parses in UTC, which matches the UTC-midnight millis that DatePicker works with, so
 * a day does not shift with the device time zone.
 */
private fun utcDay() = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/** 日期选择（"yyyy-MM-dd"）；start / end 非空时为可选范围（含两端）。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DatePickField(value: String, placeholder: String, onChange: (String) -> Unit, start: String = "", end: String = "") {
    var open by remember { mutableStateOf(false) }
    PickText(value, placeholder) { open = true }
    // Returns before creating picker state while closed, so each opening starts again from the
    // current value.
    if (!open) return
    val dayFmt = remember { utcDay() }
    // An empty or unparsable value gives null, which means nothing is preselected.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = runCatching { utcDay().parse(value)?.time }.getOrNull(),
        selectableDates = object : SelectableDates {
            override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                val day = dayFmt.format(utcTimeMillis)
                // A plain string comparison is enough because zero-padded yyyy-MM-dd sorts the
                // same way as dates do. An empty bound means no limit on that side.
                return (start.isEmpty() || day >= start) && (end.isEmpty() || day <= end)
            }
        },
    )
    // Confirming with no date selected only closes the dialog without calling onChange.
    DatePickerDialog(
        onDismissRequest = { open = false },
        confirmButton = {
            TextButton(onClick = {
                state.selectedDateMillis?.let { onChange(utcDay().format(it)) }
                open = false
            }) { Text("确定", color = Pal.ink) }
        },
        dismissButton = { TextButton(onClick = { open = false }) { Text("取消", color = Pal.ink45) } },
    ) {
        DatePicker(state)
    }
}

/** 时间选择（"HH:mm"，24 小时制）；选中值超出 min / max 时取最近的边界。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimePickField(value: String, placeholder: String, onChange: (String) -> Unit, min: String = "", max: String = "") {
    var open by remember { mutableStateOf(false) }
    PickText(value, placeholder) { open = true }
    if (!open) return
    // The initial time comes from value, or from min when value is empty. A missing or non-numeric
    // part falls back to 9 for the hour or 0 for the minute. For example, value "" with min
    // "08:30" starts at 8:30.
    val initial = value.ifEmpty { min }.split(":")
    val state = rememberTimePickerState(
        initialHour = initial.getOrNull(0)?.toIntOrNull() ?: 9,
        initialMinute = initial.getOrNull(1)?.toIntOrNull() ?: 0,
        is24Hour = true,
    )
    AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = {
            TextButton(onClick = {
                val picked = "%02d:%02d".format(Locale.US, state.hour, state.minute)
                onChange(
                    when {
                        // A string comparison on zero-padded HH:mm. With min "09:00" and a picked
                        // time of "08:15", the result is "09:00". Bounds must use the same
                        // zero-padded format.
                        min.isNotEmpty() && picked < min -> min
                        max.isNotEmpty() && picked > max -> max
                        else -> picked
                    },
                )
                open = false
            }) { Text("确定", color = Pal.ink) }
        },
        dismissButton = { TextButton(onClick = { open = false }) { Text("取消", color = Pal.ink45) } },
        text = { TimePicker(state) },
    )
}

/**
 * Underline is the only style.
 */
enum class SegmentedStyle { Underline }

/** 分段切换：等分一行，选中项加深并带下划线。 */
@Composable
fun <T> Segmented(
    items: List<T>,
    selected: T,
    labelOf: (T) -> String,
    style: SegmentedStyle = SegmentedStyle.Underline,
    onSelect: (T) -> Unit,
) {
    Row(Modifier.fillMaxWidth().background(Pal.white)) {
        items.forEach { item ->
            val active = item == selected
            // Tapping the item that is already selected does not call onSelect.
            Column(
                Modifier.weight(1f).clickable { if (!active) onSelect(item) }.padding(top = rpx(20)),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(labelOf(item), color = if (active) Pal.ink else Pal.ink45, fontSize = rpxText(26))
                // The underline box is always drawn, in white when inactive, so every segment has
                // the same height.
                Box(
                    Modifier.padding(top = rpx(14)).fillMaxWidth(0.4f).height(rpx(4))
                        .background(if (active && style == SegmentedStyle.Underline) Pal.ink else Pal.white),
                )
            }
        }
    }
}
