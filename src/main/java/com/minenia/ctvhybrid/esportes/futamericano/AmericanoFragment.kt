/*
 * Shows live events for slug "american-football" through EsporteFragment.
 */
package com.minenia.ctvhybrid.esportes.futamericano

import com.minenia.ctvhybrid.esportes.EsporteFragment

class AmericanoFragment : EsporteFragment("american-football")
