/*
 * Shows live events for slug "volleyball" through EsporteFragment.
 */
package com.minenia.ctvhybrid.esportes.volei

import com.minenia.ctvhybrid.esportes.EsporteFragment

class VoleiFragment : EsporteFragment("volleyball")
