/*
 * Shows live events for slug "cricket" through EsporteFragment.
 */
package com.minenia.ctvhybrid.esportes.cricket

import com.minenia.ctvhybrid.esportes.EsporteFragment

class CricketFragment : EsporteFragment("cricket")
