package com.weather.pangea.visual

/**
 * How a value is found between two steps: blended linearly, or held at the lower step.
 */
enum class StepListInterpolation { LINEAR, STEP }
