package com.belvovel.chatvault

import com.belvovel.chatvault.sync.Progress
import kotlinx.coroutines.flow.MutableStateFlow

/** What the screens watch of the backup run. */
object Status {
    /** Null while no backup runs. */
    val progress = MutableStateFlow<Progress?>(null)

    /** Counts the runs that ended, so each end changes it. */
    val results = MutableStateFlow(0)
}
