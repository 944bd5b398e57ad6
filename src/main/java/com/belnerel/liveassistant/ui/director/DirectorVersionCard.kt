/*
 * Renders one saved role version as a card inside a column: a header with its number and author, a
 * description preview, and a button that loads that description into the role editor under a fresh
 * rule version. It writes only the three MutableState holders it receives.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belnerel.liveassistant.domain.model.DirectorBasicSettings
import com.belnerel.liveassistant.domain.model.DirectorRoleVersion

import kotlin.math.max
import kotlin.text.take

internal class DirectorVersionCard(
    private val version: DirectorRoleVersion,
    private val roleDescription: MutableState<String>,
    private val roleRuleVersion: MutableState<Int>,
    private val basicSettings: DirectorBasicSettings,
    private val showRoleEditor: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text("V${version.version}｜${version.createdBy}", fontWeight = FontWeight.Bold)
            // take(160) keeps at most the first 160 characters; shorter descriptions show in full.
            Text(
                version.description.take(160),
                style = MaterialTheme.typography.bodySmall
            )
            // The new rule version is one above the larger of the editor's value and the saved
            // setting, so it lands above both; editor 3 and settings 5 give 6. The editor is shown
            // only after the description and number are set.
            OutlinedButton(
                onClick = {
                    roleDescription.value = version.description
                    roleRuleVersion.value = max(roleRuleVersion.value, basicSettings.roleRuleVersion) + 1
                    showRoleEditor.value = true
                },
                modifier = Modifier.fillMaxWidth()
            ) { Text("回滚为新版本") }
        }
    }
}
