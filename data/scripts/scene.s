; Record 0 of the other event scenes: picture 0, one line, back to stage 0 on the select key.
    setDelay 0
    setCounter 0
    showMenu1a 150 line1
    clearMessages
    setMode 0
line1: .text "An event scene."
