; op_demo.dat record 0: event scene 0 (ramCode, run in state 9), played from the screen in the
; briefing room. Text lines are drawn at the y given; clearMessages waits for the select key.
    setDelay 0              ; the picture's y offset: 0
    setCounter 0            ; show picture 0 (record 1)
    showMenu1a 150 line1
    showMenu1a 166 line2
    clearMessages
    setMode 0               ; back to stage 0
line1: .text "A recorded briefing plays."
line2: .text "Press select to go back."
