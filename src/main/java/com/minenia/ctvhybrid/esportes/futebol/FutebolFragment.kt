/*
 * Shows live events for slug "football" through EsporteFragment.
 */
package com.minenia.ctvhybrid.esportes.futebol

import com.minenia.ctvhybrid.esportes.EsporteFragment

class FutebolFragment : EsporteFragment("football")
