#!/bin/sh
# Stand-in al serverului de actualizări: servește pe 127.0.0.1:8765 folderul stubs/, adică
# version.json (versiunea 2, cu downloadUrl spre acest server) și bralero.apk (un fișier placeholder).
cd "$(dirname "$0")" && exec python3 -m http.server 8765 --bind 127.0.0.1
