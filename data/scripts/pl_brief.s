; pl_brief.dat record 0: the map script of stage 0, where a new game starts (romCode).
; The field (state 7) runs it from the top each time the stage is entered, or from the
; instruction after startEncounter when that battle was won; halt ends it and the player walks.
; Mnemonics are ScriptInterpreter's method names (gameserver/ScriptAssembler.java lists them).

setup:
    readBlock 7 5 88 0 talk             ; a guard on tile (7,5): frames from 88, script 'talk'
    addPanelEntry 3 7 49 5 chest        ; a box on tile (3,7): picture 49, select key, 'chest'
    addPanelEntry 11 7 50 5 screen      ; a screen on tile (11,7): picture 50, select key, 'screen'
    addPanelEntry 7 12 50 5 door        ; a door on tile (7,12): picture 50, select key, 'door'
    branchIf 0 1 0 1 ready ready        ; flag 1 clear: the first visit (a new game)
    setPlayerTile 7 10                  ; the player starts on tile (7,10); later entries (a load,
    setPlayerFrame 5                    ; a lost battle, a scene) keep the player where the game put it
    showText intro1
    showText intro2
    showText intro3
    closeDialog
    setFlag 1
    setFlag 0                           ; the stage-0 opening is over (no skip key)
ready:
    halt 0

; Talking to the guard: a message, then a yes/no choice; yes leads to a battle.
talk:
    showText talk1
    waitForInput
    runMenuChoice fight later
fight:
    showText fight1
    closeDialog
    startEncounter 3                    ; one enemy group (initBattle picks it for this stage)
    showText won1                       ; a won battle resumes the script here
    closeDialog
    jump setup
later:
    showText later1
    closeDialog
    halt 0

; The box: one item, once.
chest:
    branchIf 0 2 0 1 empty empty        ; flag 2 clear: the item is still there
    giveItem 2                          ; one of item 2 into the bag
    setFlag 2
    showText found1
    closeDialog
    halt 0
empty:
    showText empty1
    closeDialog
    halt 0

; The screen: plays event scene 0 (op_demo.dat), which comes back to this stage.
screen:
    showText screen1
    closeDialog
    playScene 0
    halt 0

; The door: plays the chapter's last event scene (10, pilgr_meeting.dat), after which the game
; offers the carry-over save (state 15) and goes back to the title.
door:
    showText door1
    closeDialog
    playScene 10
    halt 0

intro1:  .text "Briefing room. Walk with the arrows,"
intro2:  .text "talk and search with the select key."
intro3:  .text "The left soft key opens the menu."
talk1:   .text "Guard: Care for a practice fight?"
fight1:  .text "Guard: Then here they come!"
won1:    .text "Guard: Well fought."
later1:  .text "Guard: Any time you like."
found1:  .text "You found an item in the box."
empty1:  .text "The box is empty."
screen1: .text "The screen shows a recording."
door1:   .text "The way on to the next chapter."
