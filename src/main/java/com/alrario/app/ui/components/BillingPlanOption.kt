/*
 * Three subscription plans, each pairing the id that names it with a string resource for its
 * on-screen title.
 */
package com.alrario.app.ui.components

import com.alrario.app.R

/**
 * A paid plan the billing tab offers; id is the plan's name at the backend and its Play product.
 */
enum class BillingPlanOption(val id: String, val titleRes: Int) {
    MONTH("month", R.string.billing_plan_month),
    QUARTER("quarter", R.string.billing_plan_quarter),
    YEAR("year", R.string.billing_plan_year),
}
