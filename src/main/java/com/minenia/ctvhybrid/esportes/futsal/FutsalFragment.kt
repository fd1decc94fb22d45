/*
 * Shows live events for slug "futsal" through EsporteFragment.
 */
package com.minenia.ctvhybrid.esportes.futsal

import com.minenia.ctvhybrid.esportes.EsporteFragment

class FutsalFragment : EsporteFragment("futsal")
