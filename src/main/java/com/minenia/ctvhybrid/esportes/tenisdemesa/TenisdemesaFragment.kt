/*
 * Shows live events for slug "table-tennis" through EsporteFragment.
 */
package com.minenia.ctvhybrid.esportes.tenisdemesa

import com.minenia.ctvhybrid.esportes.EsporteFragment

class TenisdemesaFragment : EsporteFragment("table-tennis")
