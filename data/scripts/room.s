; Record 0 of the other stage files: the player on tile (4,4), facing down; nothing else.
    setViewport 4 4
    setRoom 0
    halt 0
