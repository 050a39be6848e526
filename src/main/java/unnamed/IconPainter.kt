/*
 * Paints one of six small outline icons onto a Compose DrawScope, choosing the shape from the
 * ordinal of an IconType. Every point is a fraction of the canvas width or height, so the icons
 * stretch with the canvas. Radii use the shorter side, so circles stay round. When highlighted, a
 * filled backdrop circle is painted first and the strokes are thickened. A single call does all
 * the painting, with no state kept between calls.
 */
package unnamed

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/**
 * The four constructor values are fixed for the painter's lifetime, so a change of highlight,
 * colour or icon needs a new instance.
 */
class IconPainter(
    val highlighted: Boolean,
    val circleColor: Color,
    val iconType: IconType,
    val strokeColor: Color
) : ContextCallback {
    /**
     * The argument must be a DrawScope, or the cast throws ClassCastException. The method returns
     * Unit after drawing and null when the ordinal has no branch.
     */
    override fun invoke(arg: Any?): Any? {
        val scope = arg as DrawScope

        val width: Float = scope.size.width
        val height: Float = scope.size.height

        // On a 100 by 60 canvas this is 60, which gives a highlight circle radius of 28.8.
        val iconSize: Float = kotlin.math.min(width, height)
        // The stroke width is in Dp and converted through the scope's density. At density 2 it is
        // 4.4 px when highlighted and 3.3 px otherwise.
        val strokeWidth: Float = scope.run { Dp(if (highlighted) 2.2f else 1.65f).toPx() }

        val stroke: Stroke = Stroke(
            width = strokeWidth,
            join = StrokeJoin.Round,
            cap = StrokeCap.Round
        )

        // This 3 Dp corner is shared by the rounded rectangles in branches 2 and 4.
        val detailCorner: CornerRadius = CornerRadius(
            scope.run { Dp(3.0f).toPx() },
            scope.run { Dp(3.0f).toPx() }
        )

        // The backdrop is drawn before the branch so that the outline strokes land on top of it.
        if (highlighted) {
            scope.drawCircle(
                color = circleColor,
                radius = iconSize * 0.48f,
                center = Offset(width * 0.5f, height * 0.5f)
            )
        }

        // The branch depends on the declaration order of IconType, so reordering its entries swaps
        // which shape each one draws.
        when (iconType.ordinal) {
            0 -> {
                // This closed outline runs from the top centre down both sides. It ends in a point
                // at 0.91 of the height, with the two curves mirrored about x = 0.5.
                val body: Path = Path().apply {
                    moveTo(width * 0.5f, height * 0.13f)
                    lineTo(width * 0.83f, height * 0.25f)
                    lineTo(width * 0.83f, height * 0.52f)
                    quadraticBezierTo(width * 0.83f, height * 0.8f, width * 0.5f, height * 0.91f)
                    quadraticBezierTo(width * 0.17f, height * 0.8f, width * 0.17f, height * 0.52f)
                    lineTo(width * 0.17f, height * 0.25f)
                    close()
                }
                scope.drawPath(body, strokeColor, style = stroke)

                // The two segments share the point (0.46, 0.61), so with round caps they read as
                // one bent stroke.
                scope.drawLine(
                    strokeColor,
                    Offset(width * 0.35f, height * 0.48f),
                    Offset(width * 0.46f, height * 0.61f),
                    strokeWidth,
                    StrokeCap.Round
                )
                scope.drawLine(
                    strokeColor,
                    Offset(width * 0.46f, height * 0.61f),
                    Offset(width * 0.67f, height * 0.35f),
                    strokeWidth,
                    StrokeCap.Round
                )
            }
            1 -> {
                // The two paths mirror each other about x = 0.5 and share the vertical edge from
                // 0.3 to 0.78. The line drawn after them traces that same edge again.
                val bubble: Path = Path().apply {
                    moveTo(width * 0.18f, height * 0.25f)
                    quadraticBezierTo(width * 0.34f, height * 0.18f, width * 0.5f, height * 0.3f)
                    lineTo(width * 0.5f, height * 0.78f)
                    quadraticBezierTo(width * 0.34f, height * 0.66f, width * 0.18f, height * 0.74f)
                    close()
                }
                val rightSide: Path = Path().apply {
                    moveTo(width * 0.82f, height * 0.25f)
                    quadraticBezierTo(width * 0.66f, height * 0.18f, width * 0.5f, height * 0.3f)
                    lineTo(width * 0.5f, height * 0.78f)
                    quadraticBezierTo(width * 0.66f, height * 0.66f, width * 0.82f, height * 0.74f)
                    close()
                }

                scope.drawPath(bubble, strokeColor, style = stroke)
                scope.drawPath(rightSide, strokeColor, style = stroke)
                scope.drawLine(
                    strokeColor,
                    Offset(width * 0.5f, height * 0.3f),
                    Offset(width * 0.5f, height * 0.78f),
                    strokeWidth,
                    StrokeCap.Round
                )
            }
            2 -> {
                // All three rectangles end at 0.81 of the height. Each one moves its top down and
                // shrinks its height by the same amount. For this one, the top is 0.32 and the
                // height is 0.49.
                scope.drawRoundRect(
                    strokeColor,
                    Offset(width * 0.24f, height * 0.25f + height * 0.07f),
                    Size(width * 0.15f, height * 0.56f - height * 0.07f),
                    detailCorner,
                    style = stroke
                )
                // The middle rectangle has no offset, so it is the tallest of the three.
                scope.drawRoundRect(
                    strokeColor,
                    Offset(width * 0.43f, height * 0.25f),
                    Size(width * 0.18f, height * 0.56f),
                    detailCorner,
                    style = stroke
                )
                scope.drawRoundRect(
                    strokeColor,
                    Offset(width * 0.65f, height * 0.25f + height * 0.14f),
                    Size(width * 0.14f, height * 0.56f - height * 0.14f),
                    detailCorner,
                    style = stroke
                )
                // These short lines sit inside the middle and right rectangles at their own
                // heights.
                scope.drawLine(
                    strokeColor,
                    Offset(width * 0.47f, height * 0.39f),
                    Offset(width * 0.56f, height * 0.39f),
                    strokeWidth,
                    StrokeCap.Round
                )
                scope.drawLine(
                    strokeColor,
                    Offset(width * 0.68f, height * 0.52f),
                    Offset(width * 0.75f, height * 0.52f),
                    strokeWidth,
                    StrokeCap.Round
                )
            }
            3 -> {
                // The radius follows the shorter side. On a 48 px canvas it is 4.8 px for all four
                // circles.
                val centerNodeRadius: Float = iconSize * 0.1f

                // The four centres form a square at 0.34 and 0.66 on each axis.
                scope.drawCircle(
                    strokeColor,
                    centerNodeRadius,
                    Offset(width * 0.34f, height * 0.34f),
                    style = stroke
                )
                scope.drawCircle(
                    strokeColor,
                    centerNodeRadius,
                    Offset(width * 0.66f, height * 0.34f),
                    style = stroke
                )
                scope.drawCircle(
                    strokeColor,
                    centerNodeRadius,
                    Offset(width * 0.34f, height * 0.66f),
                    style = stroke
                )
                scope.drawCircle(
                    strokeColor,
                    centerNodeRadius,
                    Offset(width * 0.66f, height * 0.66f),
                    style = stroke
                )
            }
            4 -> {
                val boxLeft: Float = width * 0.23f
                val boxTop: Float = height * 0.48f
                // The box spans 0.23 to 0.77 across and 0.48 to 0.81 down.
                scope.drawRoundRect(
                    strokeColor,
                    Offset(boxLeft, boxTop),
                    Size(width * 0.54f, height * 0.33f),
                    detailCorner,
                    style = stroke
                )
                val centerX: Float = width * 0.5f
                // This line ends at 0.81, which is the box's bottom edge (0.48 + 0.33).
                scope.drawLine(
                    strokeColor,
                    Offset(centerX, boxTop),
                    Offset(centerX, height * 0.81f),
                    strokeWidth,
                    StrokeCap.Round
                )
                val bandY: Float = height * 0.6f
                // The band runs from boxLeft to 0.77, the full width of the box.
                scope.drawLine(
                    strokeColor,
                    Offset(boxLeft, bandY),
                    Offset(width * 0.77f, bandY),
                    strokeWidth,
                    StrokeCap.Round
                )

                // The loops use a 6 Dp corner, larger than the 3 Dp detailCorner.
                val loopCorner: CornerRadius = CornerRadius(
                    scope.run { Dp(6.0f).toPx() },
                    scope.run { Dp(6.0f).toPx() }
                )
                // The loops end at 0.46 of the height, just above the box top at 0.48.
                val loopTop: Float = height * 0.28f
                val loopWidth: Float = width * 0.19f
                val loopHeight: Float = height * 0.18f
                // The left loop ends at 0.31 + 0.19 = 0.50, which is exactly where the right loop
                // starts at centerX. The two loops therefore meet on the vertical line.
                scope.drawRoundRect(
                    strokeColor,
                    Offset(width * 0.31f, loopTop),
                    Size(loopWidth, loopHeight),
                    loopCorner,
                    style = stroke
                )
                scope.drawRoundRect(
                    strokeColor,
                    Offset(centerX, loopTop),
                    Size(loopWidth, loopHeight),
                    loopCorner,
                    style = stroke
                )
            }
            5 -> {
                // The centre sits at 0.52 of the height, slightly below the middle.
                val center: Offset = Offset(width * 0.5f, height * 0.52f)
                val outerRadius: Float = 0.39f * iconSize
                val innerRadius: Float = iconSize * 0.32f
                // Eight rays, 45 degrees apart, between the inner and outer radius
                for (i in 0 until 8) {
                    // The step is pi/4. Ray 0 points right, and because screen y grows downward,
                    // later rays turn clockwise.
                    val angle: Double = (i * 0.7853981633974483).toFloat().toDouble()
                    scope.drawLine(
                        strokeColor,
                        Offset(
                            kotlin.math.cos(angle).toFloat() * innerRadius + center.x,
                            kotlin.math.sin(angle).toFloat() * innerRadius + center.y
                        ),
                        Offset(
                            kotlin.math.cos(angle).toFloat() * outerRadius + center.x,
                            kotlin.math.sin(angle).toFloat() * outerRadius + center.y
                        ),
                        strokeWidth,
                        StrokeCap.Round
                    )
                }
                // The ring radius of 0.27 is smaller than the rays' inner radius of 0.32, which
                // leaves a gap between the ring and the rays.
                scope.drawCircle(strokeColor, 0.27f * iconSize, center, style = stroke)
                scope.drawCircle(strokeColor, 0.095f * iconSize, center, style = stroke)
            }
            else -> {
                // Any ordinal above 5 ends here without drawing a shape. Only the optional
                // backdrop circle has been painted by this point.
                Logger.unexpectedBranch()
                return null
            }
        }

        // Unit is returned only after a branch has drawn its shape.
        return Unit
    }
}
