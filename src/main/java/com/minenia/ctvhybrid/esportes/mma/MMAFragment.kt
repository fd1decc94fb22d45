/*
 * Shows live events for slug "mma" through EsporteFragment.
 */
package com.minenia.ctvhybrid.esportes.mma

import com.minenia.ctvhybrid.esportes.EsporteFragment

class MMAFragment : EsporteFragment("mma")
