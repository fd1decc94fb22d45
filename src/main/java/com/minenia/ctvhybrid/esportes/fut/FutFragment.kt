/*
 * Shows live events for slug "minifootball" through EsporteFragment.
 */
package com.minenia.ctvhybrid.esportes.fut

import com.minenia.ctvhybrid.esportes.EsporteFragment

class FutFragment : EsporteFragment("minifootball")
