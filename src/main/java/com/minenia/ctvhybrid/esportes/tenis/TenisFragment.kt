/*
 * Shows live events for slug "tennis" through EsporteFragment.
 */
package com.minenia.ctvhybrid.esportes.tenis

import com.minenia.ctvhybrid.esportes.EsporteFragment

class TenisFragment : EsporteFragment("tennis")
