{
  "token": "2026-12-16",
  "pause": 60,
  "sec": 5,
  "ads": [
    {"link": "https://store.example/apps/details?id=com.jaldania.tulip&hl=en", "img": "https://cdn.promo-service.example/img/tulip.png"},
    {"link": "https://store.example/apps/details?id=com.jaldania.daisy&utm_source=utm_source", "img": "https://cdn.promo-service.example/img/daisy.png"},
    {"link": "com.jaldania.rose", "img": "https://cdn.promo-service.example/img/rose.png"}
  ]
}
