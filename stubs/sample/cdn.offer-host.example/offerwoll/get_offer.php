{
  "ver": 3,
  "offer": [
    {"type": "Game", "pack": "com.jaldania.tulip", "link": "https://store.example/apps/details?id=com.jaldania.tulip"},
    {"type": "Video", "pack": "com.jaldania.trailer", "link": "https://store.example/watch?id=com.jaldania.trailer"},
    {"type": "Game", "pack": "com.jaldania.daisy", "link": "https://store.example/apps/details?id=com.jaldania.daisy"},
    {"type": "Game", "pack": "com.jaldania.rose", "link": "https://store.example/apps/details?id=com.jaldania.rose"},
    {"type": "Game", "pack": "com.jaldania.lily", "link": "https://store.example/apps/details?id=com.jaldania.lily"}
  ]
}
