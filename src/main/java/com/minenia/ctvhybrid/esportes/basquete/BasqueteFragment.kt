/*
 * Shows live events for slug "basketball" through EsporteFragment.
 */
package com.minenia.ctvhybrid.esportes.basquete

import com.minenia.ctvhybrid.esportes.EsporteFragment

class BasqueteFragment : EsporteFragment("basketball")
