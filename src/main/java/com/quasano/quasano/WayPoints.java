/*
 * Holds four fixed routes across a 15-by-15 grid of cells (coordinates 0 to 14) and looks up one
 * cell by route and step. All four share the ring of cells around the cross-shaped centre. They
 * differ in where they start and in a final seven-cell stretch that leads toward (7,7), a cell
 * none of them includes.
 */
package com.quasano.quasano;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;

public class WayPoints {

    /**
     * Index 0 to 3 picks a route; each route holds 57 cells, so valid steps run 0 to 56.
     */
    private ArrayList<ArrayList<Vector2>> all;

    public WayPoints() {
        all = new ArrayList<>();

        // 1st Path
        ArrayList<Vector2> first = new ArrayList<>();
        for (int i = 1; i <= 5; i++) first.add(new Vector2(6, i));
        // Inner corner cells such as (6,6), (8,6), (6,8) and (8,8) are never listed, so the step
        // from (6,5) to (5,6) is diagonal.
        for (int i = 5; i >= 0; i--) first.add(new Vector2(i, 6));
        first.add(new Vector2(0, 7));
        for (int i = 0; i <= 5; i++) first.add(new Vector2(i, 8));
        for (int i = 9; i <= 14; i++) first.add(new Vector2(6, i));
        first.add(new Vector2(7, 14));
        for (int i = 14; i >= 9; i--) first.add(new Vector2(8, i));
        for (int i = 9; i <= 14; i++) first.add(new Vector2(i, 8));
        first.add(new Vector2(14, 7));
        for (int i = 14; i >= 9; i--) first.add(new Vector2(i, 6));
        for (int i = 5; i >= 0; i--) first.add(new Vector2(8, i));
        // Final stretch of this route: from the edge cell (7,0) along column 7 to (7,6), the cell
        // next to the centre.
        for (int i = 0; i <= 6; i++) first.add(new Vector2(7, i));
        all.add(first);

        // 2nd Path
        ArrayList<Vector2> second = new ArrayList<>();
        // Starts at (1,8), which is 13 cells further round the ring than the first route's start,
        // and ends along row 7 at (6,7).
        for (int i = 1; i <= 5; i++) second.add(new Vector2(i, 8));
        for (int i = 9; i <= 14; i++) second.add(new Vector2(6, i));
        second.add(new Vector2(7, 14));
        for (int i = 14; i >= 9; i--) second.add(new Vector2(8, i));
        for (int i = 9; i <= 14; i++) second.add(new Vector2(i, 8));
        second.add(new Vector2(14, 7));
        for (int i = 14; i >= 9; i--) second.add(new Vector2(i, 6));
        for (int i = 5; i >= 0; i--) second.add(new Vector2(8, i));
        second.add(new Vector2(7, 0));
        for (int i = 0; i <= 5; i++) second.add(new Vector2(6, i));
        for (int i = 5; i >= 0; i--) second.add(new Vector2(i, 6));
        for (int i = 0; i <= 6; i++) second.add(new Vector2(i, 7));
        all.add(second);

        // 3rd Path
        ArrayList<Vector2> third = new ArrayList<>();
        // Starts at (8,13), 26 cells along the ring from the first route's start; the fourth route
        // starts at (13,6), 39 cells along, keeping the 13-cell spacing.
        for (int i = 13; i >= 9; i--) third.add(new Vector2(8, i));
        for (int i = 9; i <= 14; i++) third.add(new Vector2(i, 8));
        third.add(new Vector2(14, 7));
        for (int i = 14; i >= 9; i--) third.add(new Vector2(i, 6));
        for (int i = 5; i >= 0; i--) third.add(new Vector2(8, i));
        third.add(new Vector2(7, 0));
        for (int i = 0; i <= 5; i++) third.add(new Vector2(6, i));
        for (int i = 5; i >= 0; i--) third.add(new Vector2(i, 6));
        third.add(new Vector2(0, 7));
        for (int i = 0; i <= 5; i++) third.add(new Vector2(i, 8));
        for (int i = 9; i <= 14; i++) third.add(new Vector2(6, i));
        for (int i = 14; i >= 8; i--) third.add(new Vector2(7, i));
        all.add(third);

        // 4th Path
        ArrayList<Vector2> fourth = new ArrayList<>();
        for (int i = 13; i >= 9; i--) fourth.add(new Vector2(i, 6));
        for (int i = 5; i >= 0; i--) fourth.add(new Vector2(8, i));
        fourth.add(new Vector2(7, 0));
        for (int i = 0; i <= 5; i++) fourth.add(new Vector2(6, i));
        for (int i = 5; i >= 0; i--) fourth.add(new Vector2(i, 6));
        fourth.add(new Vector2(0, 7));
        for (int i = 0; i <= 5; i++) fourth.add(new Vector2(i, 8));
        for (int i = 9; i <= 14; i++) fourth.add(new Vector2(6, i));
        fourth.add(new Vector2(7, 14));
        for (int i = 14; i >= 9; i--) fourth.add(new Vector2(8, i));
        for (int i = 9; i <= 14; i++) fourth.add(new Vector2(i, 8));
        for (int i = 14; i >= 8; i--) fourth.add(new Vector2(i, 7));
        all.add(fourth);
    }

    /**
     * There is no bounds check here, so ArrayList.get throws IndexOutOfBoundsException outside
     * 0..3 or 0..56. Example: get(0, 5) skips (6,1) to (6,5) and returns (5,6). The stored Vector2
     * itself is returned, so a caller that changes it changes the route.
     */
    public Vector2 get(int pathIndex, int index) {
        return all.get(pathIndex).get(index);
    }

}
