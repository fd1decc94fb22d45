/*
 * Shows live events for slug "esports" through EsporteFragment.
 */
package com.minenia.ctvhybrid.esportes.esports

import com.minenia.ctvhybrid.esportes.EsporteFragment

class EsportsFragment : EsporteFragment("esports")
