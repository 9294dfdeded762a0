/*
 * Keeps a path of board cells as a linked chain whose links are door pairs stored in the cells
 * themselves: the tail's next door and the following cell's previous door. The path object holds
 * only the head, the tail, the length and a display mode, and each member cell points back to its
 * path through setGroup. Every grow, shrink, truncate and join must keep that back-link, the door
 * pair and the length in step. The head cell supplies the path's limit (its group size) and its
 * color (its rank). checkGrow sorts a proposed move into a MoveResult without changing anything,
 * while grow and shrink change the links; PathFactory starts one-cell paths and rebuilds paths
 * from links already stored in cells.
 */
package com.valrino.PathPixLib;

import com.valrino.common.log.Logger;
import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PPath {
  private Cell head;
  private Cell tail;
  /**
   * Count of cells from head to tail inclusive; it starts at 1, and neither shrink nor truncate
   * takes it below 1.
   */
  private int length;
  /**
   * setMode touches every cell only when this changes; create sets SINGLETON or THIN for grouped
   * heads, and other paths keep EMPTY.
   */
  private Cell.CellState mode;

  public static final PathFactory factory = new PathFactory(null);

  public static final class PathFactory {
    private PathFactory() {}

    public PathFactory(DefaultConstructorMarker marker) {
      this();
    }

    // Returns the cell linked after the tail if it may be appended to the path, else null.
    private final Cell nextCell(PPath path) {
      // The checks run in order: a door on the tail's next side, a grouped tail already at full
      // length, no linked cell, a cell already on a path, and then the length rules below.
      Cell tail = path.getTail();
      if (tail.hasDoor(tail.getNextDoor())) {
        return null;
      }
      if (tail.isGrouped() && path.getLength() == path.getHead().getGroupSize()) {
        return null;
      }
      Cell next = tail.getNextCell();
      if (next == null) {
        return null;
      }
      if (next.getGroup() != null) {
        return null;
      }
      // A plain cell may fill only the slots before the last one; with a head group size of 4 it
      // is accepted at lengths 1 and 2, which takes the path to 3.
      if (!next.isGrouped() && path.getLength() >= path.getHead().getGroupSize() - 1) {
        return null;
      }
      // A grouped cell may only close the path: at length 3 with a head group size of 4, it must
      // also have group size 4 and the head's rank.
      if (next.isGrouped()) {
        if (path.getLength() != path.getHead().getGroupSize() - 1) {
          return null;
        }
        if (path.getHead().getGroupSize() != next.getGroupSize()) {
          return null;
        }
        if (path.getHead().getRank() != next.getRank()) {
          return null;
        }
      }
      return next;
    }

    public final PPath create(Cell c) {
      Intrinsics.checkNotNullParameter(c, "C");
      PPath path = new PPath(c, null);
      // reset is called before the cell joins the new path; grouped cells get SINGLETON for group
      // size 1 and THIN otherwise.
      c.reset();
      c.setGroup(path);
      if (c.isGrouped()) {
        path.setMode(c.getGroupSize() == 1 ? Cell.CellState.SINGLETON : Cell.CellState.THIN);
      }
      return path;
    }

    /**
     * Rebuilds a path from next doors already stored in the cells. The start must be a grouped
     * cell with no previous door that is not on a path yet. Returns null when the stored chain
     * breaks nextCell's rules.
     */
    public final PPath build(Grid grid, Cell firstC) {
      Intrinsics.checkNotNullParameter(grid, "G");
      Intrinsics.checkNotNullParameter(firstC, "firstC");
      if (!firstC.isGrouped()) {
        return null;
      }
      if (firstC.getPrevDoor() != BoardType.companion.getNoDoor()) {
        return null;
      }
      if (firstC.getGroup() != null) {
        return null;
      }
      PPath path = new PPath(firstC, null);
      firstC.setGroup(path);
      while (true) {
        // firstC moves forward as the current tail, and the chain ends where its next door is the
        // no-door value.
        if (Intrinsics.areEqual(firstC.getNextDoor(), BoardType.companion.getNoDoor())) {
          return path;
        }
        Cell nextCell = nextCell(path);
        if (nextCell == null) {
          // On a broken chain the dangling next door is cleared, and the path is collapsed back to
          // its head before null is returned.
          path.getTail().setNextDoor(BoardType.companion.getNoDoor());
          path.shrinkFully(grid);
          return null;
        }
        // The follower's previous door is set to the opposite of the link, so both halves of the
        // door pair agree.
        Door newDoor = firstC.getNextDoor().getOpposite();
        if (!Intrinsics.areEqual(nextCell.getPrevDoor(), newDoor)) {
          nextCell.setPrevDoor(newDoor);
        }
        path.tail = nextCell;
        path.length++;
        nextCell.setGroup(path);
        firstC = nextCell;
      }
    }

    /**
     * Rebuilds a path by walking cell neighbors instead of stored next doors, and returns the
     * existing path if the start cell already has one.
     */
    public final PPath buildFrom(Cell firstC) {
      Intrinsics.checkNotNullParameter(firstC, "firstC");
      if (!firstC.isGrouped()) {
        return null;
      }
      if (firstC.getGroup() != null) {
        return firstC.getGroup();
      }
      PPath path = create(firstC);
      while (true) {
        // Leaves by whichever of the two neighbor doors is not the entry door, so the walk never
        // steps back; it ends where findCell finds no cell.
        Door door = Intrinsics.areEqual(firstC.getNeighborA(), firstC.getPrevDoor()) ? firstC.getNeighborB() : firstC.getNeighborA();
        Cell linkTarget = firstC.findCell(door);
        if (linkTarget == null) {
          return path;
        }
        firstC.setNextDoor(door);
        linkTarget.setPrevDoor(door.getOpposite());
        linkTarget.setNextDoor(BoardType.companion.getNoDoor());
        linkTarget.setGroup(path);
        path.tail = linkTarget;
        path.length++;
        firstC = linkTarget;
      }
    }
  }

  private PPath(Cell head) {
    this.head = head;
    this.tail = head;
    this.length = 1;
    this.mode = Cell.CellState.EMPTY;
  }

  public PPath(Cell head, DefaultConstructorMarker marker) {
    this(head);
  }

  // Cuts the path down to at most the given length; cut-off endpoint cells start their own paths.
  private final void truncate(Grid grid, int length) {
    Cell tail;
    Cell after;
    // Lengths below 1 are raised to 1, so the head always stays.
    int f_len = length < 1 ? 1 : length;
    if (this.length <= f_len) {
      return;
    }
    Cell t = this.head;
    boolean was_complete = isComplete();
    int i = 1;
    // Walks to the f_len-th cell; if the chain ends sooner, the new length becomes the count
    // actually reached.
    while (i < f_len) {
      Cell nextCell = t.getNextCell();
      if (nextCell == null) {
        f_len = i;
        break;
      } else {
        t = nextCell;
        i++;
      }
    }
    this.length = f_len;
    this.tail = t;
    // The cell after the new tail is read before the tail's next door is cleared, because clearing
    // it cuts the link to the removed cells.
    after = t.getNextCell();
    this.tail.setNextDoor(BoardType.companion.getNoDoor());
    // The length has just dropped, so a path that was complete no longer is, and the grid
    // re-checks.
    if (was_complete) {
      grid.checkComplete();
    }
    if (after != null) {
      // Removed plain cells are released one by one, and the first grouped cell met gets a fresh
      // one-cell path, which ends the walk. For example, cutting head, a, b, E to 2 releases b and
      // gives E its own path.
      while (true) {
        tail = after;
        if (!tail.isGrouped()) {
          Cell next = tail.getNextCell();
          tail.setGroup(null);
          if (next == null) {
            break;
          } else {
            after = next;
          }
        } else {
          factory.create(tail);
          return;
        }
      }
    }
  }

  private final boolean hasEndpointHead() {
    return this.head.isGrouped();
  }

  private final List<Cell> cellList() {
    List<Cell> wl = new ArrayList<>(this.length);
    Cell wc = this.head;
    do {
      wl.add(wc);
      wc = wc.getNextCell();
    } while (wc != null);
    return wl;
  }

  private final void refreshCells() {
    Cell C = this.head;
    do {
      C.touch();
      C = C.getNextCell();
    } while (C != null);
  }

  public final Cell getHead() {
    return this.head;
  }

  public final Grid.MoveResult checkGrow(Door door) {
    Intrinsics.checkNotNullParameter(door, "door");
    // The first check that matches wins, so stepping back onto the previous cell reports CANSHRINK
    // before any block or target test.
    if (isComplete()) {
      return Grid.MoveResult.ALREADYCOMPLETE;
    }
    if (canShrink(door)) {
      return Grid.MoveResult.CANSHRINK;
    }
    if (this.tail.hasDoor(door)) {
      return Grid.MoveResult.BLOCKED;
    }
    Cell linkTarget = this.tail.findCell(door);
    if (linkTarget == null) {
      return Grid.MoveResult.BADDIR;
    }
    PPath optOtherPath = linkTarget.getGroup();
    if (optOtherPath == null) {
      // A free cell must leave room for a closing endpoint: with limit 5, length 3 may grow to 4,
      // but length 4 reports PATHTOOLONG.
      if (this.length + 1 >= getLimit()) {
        return Grid.MoveResult.PATHTOOLONG;
      }
      return Grid.MoveResult.CANGROW;
    } else if (optOtherPath.isComplete()) {
      return Grid.MoveResult.CANNOTJOINTOCOMPLETE;
    } else {
      if (!optOtherPath.isTail(linkTarget)) {
        return Grid.MoveResult.MUSTJOINTOENDCELL;
      }
      // Joining two endpoint paths must yield exactly one finished path: with limit 5, lengths 3
      // and 2 of the same limit and color are accepted.
      if (optOtherPath.hasEndpointHead()) {
        if (getLimit() != optOtherPath.getLimit()) {
          return Grid.MoveResult.LENGTHMISMATCH;
        }
        if (this.length + optOtherPath.length != getLimit()) {
          return Grid.MoveResult.WRONGTOTALLENGTH;
        }
        if (getColor() != optOtherPath.getColor()) {
          return Grid.MoveResult.COLORMISMATCH;
        }
      } else {
        Logger.companion.log("non-endpoint trivial ppath at " + linkTarget);
        // When the other path has a plain head, the two together must stay below the limit, as
        // with a free cell.
        if (this.length + optOtherPath.length >= getLimit()) {
          return Grid.MoveResult.PATHTOOLONG;
        }
      }
      return Grid.MoveResult.CANGROW;
    }
  }

  public final Cell getTail() {
    return this.tail;
  }

  public final void setMode(Cell.CellState dm) {
    Intrinsics.checkNotNullParameter(dm, "dm");
    if (Intrinsics.areEqual(this.mode, dm)) {
      return;
    }
    this.mode = dm;
    refreshCells();
  }

  public final boolean isHead(Cell C) {
    Intrinsics.checkNotNullParameter(C, "C");
    return C == this.head;
  }

  public final boolean isTail(Cell C) {
    Intrinsics.checkNotNullParameter(C, "C");
    return C == this.tail;
  }

  public final boolean canShrink(Door door) {
    Intrinsics.checkNotNullParameter(door, "door");
    // Shrinking means stepping back through the tail's own entry door, and a one-cell path has
    // nothing to give up.
    return this.length > 1 && door == this.tail.getPrevDoor();
  }

  /**
   * Makes the move without checkGrow's limit, length and color tests; it refuses only a complete
   * path, a missing target and a target that is not a path tail.
   */
  public final boolean grow(Grid grid, Door door) {
    Intrinsics.checkNotNullParameter(grid, "G");
    Intrinsics.checkNotNullParameter(door, "door");
    if (isComplete()) {
      return false;
    }
    Cell linkTarget = this.tail.findCell(door);
    if (linkTarget == null) {
      return false;
    }
    PPath optOtherPath = linkTarget.getGroup();
    if (optOtherPath == null) {
      // A free cell is appended: both halves of the door pair are set, and the new tail gets no
      // next door.
      this.length++;
      this.tail.setNextDoor(door);
      linkTarget.setPrevDoor(door.getOpposite());
      linkTarget.setNextDoor(BoardType.companion.getNoDoor());
      this.tail = linkTarget;
      linkTarget.setGroup(this);
      return true;
    } else if (!linkTarget.isPathTail()) {
      return false;
    } else {
      // Reversing the other path makes the touched tail its head, so its cells follow on from this
      // tail in link order, and its old head becomes this path's tail.
      optOtherPath.reverse();
      this.length += optOtherPath.length;
      this.tail.setNextDoor(door);
      linkTarget.setPrevDoor(door.getOpposite());
      this.tail = optOtherPath.tail;
      Cell newOwned = linkTarget;
      // Every absorbed cell from the joined end onward is pointed at this path.
      do {
        newOwned.setGroup(this);
        newOwned = newOwned.getNextCell();
      } while (newOwned != null);
      if (isComplete()) {
        grid.checkComplete();
      }
      return true;
    }
  }

  public final void shrinkFully(Grid grid) {
    Intrinsics.checkNotNullParameter(grid, "G");
    // Removes tail cells one at a time until only the head remains.
    while (this.length > 1) {
      shrink(grid);
    }
  }

  public final void shrink(Grid grid) {
    Intrinsics.checkNotNullParameter(grid, "G");
    if (this.length <= 1) {
      return;
    }
    boolean was_complete = isComplete();
    Cell removedTail = this.tail;
    Cell prevCell = this.tail.getPrevCell();
    // Without a previous cell, the tail is cut through truncate, which walks from the head
    // instead.
    if (prevCell == null) {
      truncate(grid, this.length - 1);
      return;
    }
    this.tail = prevCell;
    this.tail.setNextDoor(BoardType.companion.getNoDoor());
    this.length--;
    // A removed grouped cell gets its own one-cell path, and a plain cell is released.
    if (removedTail.isGrouped()) {
      factory.create(removedTail);
    } else {
      removedTail.setGroup(null);
    }
    // Taken before the removal, because the shorter path is no longer complete.
    if (was_complete) {
      grid.checkComplete();
    }
  }

  public final int getLength() {
    return this.length;
  }

  public final Cell.CellState getMode() {
    return this.mode;
  }

  /**
   * Color and limit both come from the current head, so reversing a path can change them.
   */
  public final int getColor() {
    return this.head.getRank();
  }

  public final int getLimit() {
    return this.head.getGroupSize();
  }

  public final boolean isComplete() {
    // A path whose head is a plain cell is never complete, whatever its length.
    return hasEndpointHead() && this.length == getLimit();
  }

  public final boolean allCellsLinked() {
    Cell w = this.head;
    do {
      // Returns false at the first cell that is not a connected pair, and true only if every cell
      // passes.
      if (!w.isConnectedPair()) {
        return false;
      }
      w = w.getNextCell();
    } while (w != null);
    return true;
  }

  public final void reverse() {
    Cell w = this.head;
    do {
      // Each cell's doors are swapped, and the walk follows the old next door, so it still visits
      // the cells in their original order.
      Door nextDoor = w.getNextDoor();
      w.setNextDoor(w.getPrevDoor());
      w.setPrevDoor(nextDoor);
      w = w.findCell(nextDoor);
    } while (w != null);
    // Head and tail trade places only after every cell has been flipped.
    Cell t = this.tail;
    this.tail = this.head;
    this.head = t;
  }

  @Override
  public String toString() {
    // A limit of -1 lists every cell, joined with commas.
    return this.head + "->" + this.tail + ": " + this.length + ": " + CollectionsKt.joinToString(cellList(), ",", "", "", -1, "...", null);
  }
}
