import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import org.junit.After;
import org.junit.Test;

/** The practice fight from the briefing room: won, lost, and the rules a turn rests on. */
public class BattleTest {

    @After
    public void stop() {
        // Every canvas started in the test is told to exit, and the list is emptied for the next
        // test.
        Game.stopAll();
    }

    /** Dice for randomRange(min, max): each value queued is the roll minus min. */
    static class Dice extends Random {
        final int[] rolls;
        int next;

        Dice(int... rolls) {
            this.rolls = rolls;
        }

        public int nextInt() {
            return rolls[next++];
        }
    }

    @Test
    public void wonThenTheScriptGoesOn() throws Exception {
        Game g = Game.battle();
        GameCanvas c = g.c;
        // Unit param 14 is read before the fight so the gain can be checked as a difference.
        int exp = c.getUnitParam(0, 14);
        g.tap(Game.DOWN).tap(Game.DOWN).tap(Game.SELECT).frames(5); // the party menu
        assertEquals(13, c.getSubState());
        assertTrue(g.lit(0, 0, 240, 83) > 0); // the party band
        assertTrue(g.lit(0, 83, 240, 164) > 0); // the enemy band
        assertTrue(g.lit(130, 164, 240, 240) > 0); // the turn order
        g.tap(Game.SOFT1).until(3, 4);
        g.until(4, 0, Game.SELECT); // Attack, again and again
        for (int e = 0; e < c.enemyCount; e++) {
            assertEquals(0, c.getStat(e, 3));
        }
        // The pool is read once every enemy's stat 3 is 0. Integer division drops the remainder: a
        // pool of 101 pays the first member 25.
        int share = c.expPool / 4; // split among the four standing, the reserve's share paid at once
        g.until(7, 1, Game.SELECT).frames(60);
        assertEquals(exp + share, c.getUnitParam(0, 14));
        assertEquals("Guard: Well fought.", GameCanvas.state.messages[0].trim()); // after startEncounter
    }

    @Test
    public void lostThenContinue() throws Exception {
        Game g = Game.battle();
        GameCanvas c = g.c;
        // The position is kept to show that the continue puts the party back where it stood.
        int x = c.playerX, y = c.playerY;
        for (int u = 0; u < 4; u++) {
            // Every member is set to 1 HP so the fight ends in a loss.
            c.setUnitParam(u, 2, 1);
        }
        g.until(5, 0, Game.SELECT).until(14, 2); // the continue prompt
        assertEquals(0, c.cursor2[0]); // on Yes
        g.tap(Game.SELECT).until(7, 3);
        for (int u = 0; u < 4; u++) {
            assertEquals(c.getUnitParam(u, 3), c.getUnitParam(u, 2)); // HP refilled
            assertEquals(0, c.getUnitParam(u, 19)); // standing again
        }
        assertEquals(0, c.stage);
        assertEquals(x, c.playerX);
        assertEquals(y, c.playerY);
    }

    @Test
    public void damageHitAndGuard() throws Exception {
        GameCanvas c = Game.battle().c;
        c.chosenCommand = 0; // the attack of the first member, on enemy 0
        // rolls: guard (>= 15: none), hit bonus (0), random1 (+5), hit, element bonus (>= 10: none)
        c.random = new Dice(50, 10, 5, 0, 99);
        int plain = c.calcAttackDamage(0, 0);
        assertEquals(0, c.frameGuard[0]);
        c.random = new Dice(0, 10, 5, 0, 99); // the enemy guards (state 2): random3 10 -> 5
        // Halving uses integer division: a plain 37 comes back as 18.
        assertEquals(plain / 2, c.calcAttackDamage(0, 0));
        assertEquals(4, c.frameGuard[0]);
        c.random = new Dice(50, 10, 5, 0, 0); // bonus roll under 10: x1.5
        // The multiply comes before the divide so the half is kept: 37 gives 55.
        assertEquals(plain * 150 / 100, c.calcAttackDamage(0, 0));
        assertEquals(2, c.frameGuard[0]);
        c.setStat(0, 19, c.getSkill(0, 0, 1)); // weak to the attack's element: x2, no roll
        c.random = new Dice(50, 10, 5, 0);
        assertEquals(plain * 2, c.calcAttackDamage(0, 0));
        c.setStat(0, 19, -1);
        // A hit never deals 0, because 0 is what a miss returns, as the next case shows.
        c.setStat(0, 5, 100000); // a defence beyond the attack: still 1
        c.random = new Dice(50, 10, 5, 0, 99);
        assertEquals(1, c.calcAttackDamage(0, 0));
        // Only four rolls are queued: after a miss no element roll is drawn.
        c.random = new Dice(50, 0, 5, 99); // hit value 95 + 35 (DEX) - 10 - 27 (EVA) under the roll: a miss
        assertEquals(0, c.calcAttackDamage(0, 0));
        assertEquals(3, c.frameGuard[0]);

        c.setStat(0, 9, 40); // evasion 40; status 6 raises it a quarter, 16 halves it
        // One roll is drawn per calcHit call, and the three rolls are equal, so the results differ
        // only by evasion.
        c.random = new Dice(10, 10, 10);
        // Adding the 40 back gives the value at evasion 0. Status 6 makes it 40 + 10 = 50, and
        // status 16 on top halves that to 25.
        int hit = c.calcHit(0, 4, 0) + 40;
        c.setStatus(4, 6, 1);
        assertEquals(hit - 50, c.calcHit(0, 4, 0));
        c.setStatus(4, 16, 1);
        assertEquals(hit - 25, c.calcHit(0, 4, 0));
    }

    @Test
    public void turnOrderByPriorityHalfTheActorsARound() throws Exception {
        GameCanvas c = Game.battle().c;
        int[] agility = { 10, 30, 20 }; // x (level 15 + 1): 160, 480, 320
        for (int u = 0; u < 3; u++) {
            c.setUnitParam(u, 13, agility[u]);
            c.setUnitParam(u, 24, 0);
        }
        int[] enemy = { 200, 400, 300 }; // ids 4, 5, 6
        c.enemyCount = 3; // the group is drawn at random
        for (int e = 0; e < 3; e++) {
            c.setStat(e, 10, enemy[e]);
        }
        c.resetUnitTurns();
        c.rebuildQueue();
        // Six actors in priority order 480, 400, 320, 300, 200, 160. Each rebuild takes the next
        // three.
        assertQueue(c, 1, 5, 2);
        c.rebuildQueue();
        assertQueue(c, 6, 4, 0);
        c.rebuildQueue(); // everyone has acted: a new round
        assertQueue(c, 1, 5, 2);

        c.setStat(1, 34, 1); // enemy 1 is down: five actors, still three a turn
        c.resetUnitTurns();
        c.rebuildQueue();
        // Five actors: 480, 320, 300, 200, 160.
        assertQueue(c, 1, 2, 6);
        c.rebuildQueue(); // two left: the fastest who acted fills the third place, once more
        assertQueue(c, 4, 0, 1);
        // Unit 1 has taken two places this round, and param 23 reads 2.
        assertEquals(2, c.getUnitParam(1, 23));
    }

    @Test
    public void partyWideRules() throws Exception {
        GameCanvas c = Game.battle().c;
        c.enemyActionId = 48; // an enemy's party-wide hit whose extra action (field 6) is effect 19
        c.numTables[3][0][5] = 0;
        c.numTables[3][0][6] = 19;
        int[] rolls = { 99, 0 };
        int[] next = { 11, 32 }; // effect 19 follows only on a roll under 30
        for (int i = 0; i < 2; i++) {
            // The battle state is set again on each pass so the second run starts as the first
            // did.
            c.battleState[0] = 65535;
            c.battleState[1] = 16;
            // All five rolls are equal, so whatever the step draws is either high or low.
            c.random = new Dice(rolls[i], rolls[i], rolls[i], rolls[i], rolls[i]);
            c.forceSubState(29);
            c.runStep();
            assertEquals(next[i], c.nextSubState);
        }

        c.setPosition(0, 1); // skill 6 of member 2 heals the party (area 27): the units the slots hold
        for (int slot = 1; slot < 4; slot++) {
            c.setPosition(slot, 255);
        }
        c.setUnitParam(0, 2, 1); // out of the party
        c.setUnitParam(1, 2, c.getUnitParam(1, 3));
        // Unit 1, the only unit placed, is at full HP, so there is nothing to heal; unit 0 at 1 HP
        // is not in a slot.
        assertEquals(false, c.canUseSkillOn(2, 2, 6));
        c.setUnitParam(1, 2, 1);
        assertTrue(c.canUseSkillOn(2, 2, 6));
    }

    static void assertQueue(GameCanvas c, int... ids) {
        // The count is checked first so a longer queue fails even when its head matches.
        assertEquals(ids.length, c.listCount);
        for (int i = 0; i < ids.length; i++) {
            assertEquals("place " + i, ids[i], c.getTurnEntry(i));
        }
    }
}
