/*
 * Holds the full argument list of one customer panel call, thirty-six values in all, and replays
 * it through restartCustomerPanel when invoked with a Compose Composer and an Int. It carries a
 * primary and a secondary set of query, backend settings, account name and item list, and passes
 * both along side by side. Nothing is transformed, so a null selectedIndex, empty lists and blank
 * strings reach the callee exactly as captured.
 */
package com.belnerel.liveassistant.ui.director

import androidx.compose.runtime.Composer
import com.belnerel.liveassistant.data.local.BossBackendSettings

// Recomposes the customer panel with the captured arguments.
class CustomerPanelRestart(
    val selectedTab: String,
    val tabs: List<*>,
    val query: String,
    val onItemMove: Function2<*, *, *>,
    val onTabSelect: Function1<*, *>,
    val onQueryChange: Function1<*, *>,
    val onItemAdd: Function1<*, *>,
    val onItemRemove: Function1<*, *>,
    val loading: Boolean,
    val onRefresh: Function0<*>,
    val statusText: String,
    val onStatusClick: Function1<*, *>,
    val onToggle: Function1<*, *>,
    val onFilterChange: Function1<*, *>,
    val editable: Boolean,
    val onEdit: Function1<*, *>,
    val customerKey: String,
    val backendSettings: BossBackendSettings,
    val accountName: String,
    val onItemUpdate: Function2<*, *, *>,
    val items: List<*>,
    val selectedItems: List<*>,
    val selectedIndex: Int?,
    val onClearSelection: Function0<*>,
    val onIndexSelect: Function1<*, *>,
    val pageSize: Int,
    val secondaryQuery: String,
    val secondaryBackendSettings: BossBackendSettings,
    val secondaryAccountName: String,
    val secondaryItems: List<*>,
    val onDismiss: Function0<*>,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int,
    val defaults: Int,
) : Function2<Composer, Int, Any?> {

    override fun invoke(composer: Composer, recomposeFlags: Int): Any? {
        // The Ints go in the order changed, changed1, changed2, changed3, defaults, with the
        // composer and recomposeFlags last. Swapping any two Ints would still compile but would
        // hand the wrong values to restartCustomerPanel.
        return restartCustomerPanel(
            selectedTab, tabs, query, onItemMove, onTabSelect, onQueryChange, onItemAdd, onItemRemove,
            loading, onRefresh, statusText, onStatusClick, onToggle, onFilterChange, editable, onEdit,
            customerKey, backendSettings, accountName, onItemUpdate, items, selectedItems,
            selectedIndex, onClearSelection, onIndexSelect, pageSize, secondaryQuery,
            secondaryBackendSettings, secondaryAccountName, secondaryItems, onDismiss, changed,
            changed1, changed2, changed3, defaults, composer, recomposeFlags
        )
    }
}
