package com.pritarel.app.ui.customer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.pritarel.app.ui.theme.Pal
import com.pritarel.app.ui.theme.rpx
import com.pritarel.app.ui.theme.rpxText

@Composable
private fun PgTag(s: String) {
  // A 999 radius exceeds half the tag height, giving fully rounded pill ends.
  Box(Modifier.background(Pal.ink06, RoundedCornerShape(999.rpx)).padding(horizontal = 16.rpx, vertical = 4.rpx)) {
    Text(s, fontSize = 22.rpxText, color = Pal.ink65)
  }
}

@Composable
private fun StarRow(score: Int, size: androidx.compose.ui.unit.TextUnit) {
  Row {
    // Index i fills while below score, so 3 gives three amber and two grey stars; zero or negative
    // leaves all grey, and anything above 5 fills all five.
    repeat(5) { i -> Text("★", fontSize = size, color = if (i < score) Pal.amber else Pal.ink14, modifier = Modifier.padding(end = 2.rpx)) }
  }
}

@Composable
private fun FieldRow(label: String, value: String, placeholder: String, type: KeyboardType, onChange: (String) -> Unit) {
  Row(Modifier.fillMaxWidth().padding(top = 16.rpx), verticalAlignment = Alignment.CenterVertically) {
    Text(label, fontSize = 26.rpxText, color = Pal.ink45, modifier = Modifier.width(160.rpx))
    // Takes the width left after the fixed 160 label.
    Box(Modifier.weight(1f)) {
      // BasicTextField has no placeholder slot, so this text is stacked beneath it in the same Box
      // and drawn only while the value is empty.
      if (value.isEmpty()) Text(placeholder, fontSize = 26.rpxText, color = Pal.ink30)
      BasicTextField(value = value, onValueChange = onChange, textStyle = androidx.compose.ui.text.TextStyle(fontSize = 26.rpxText, color = Pal.ink),
        singleLine = true, modifier = Modifier.fillMaxWidth(), cursorBrush = androidx.compose.ui.graphics.SolidColor(Pal.ink),
        keyboardOptions = KeyboardOptions(keyboardType = type))
    }
  }
}
