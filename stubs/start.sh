#!/usr/bin/env bash
# Makes in FOLDER what a run of the program needs against the stand-in, then starts the stand-in
# (SefazStandIn.java, beside this file) on 127.0.0.1:PORT in the foreground:
#   bash stubs/start.sh FOLDER PORT [PAUSED_STATE_CODES]      e.g. bash stubs/start.sh /tmp/sefaz 8443 33
# What it makes in FOLDER (keystore passwords "changeit" but for the client's):
#   cliente.p12        the client's PKCS#12 certificate, password cliente123
#   expirado.p12       an expired client certificate, same password
#   standin.p12        the stand-in's server key; standin-trust.p12 the client certificate it trusts
#   NFeCacertsAll      the program's truststore, holding the stand-in's certificate
#   loader-param.xml   stand-in for the ERP's loader parameter file: the 17 values that main reads,
#                      Base64, the configuration folder FOLDER, the certificate cliente.p12 and the
#                      proxy 127.0.0.1:PORT with user proxyuser, password proxypass
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$1"
dir=$(cd "$1" && pwd)
port=$2
cd "$dir"
rm -f cliente.p12 expirado.p12 standin.p12 standin-trust.p12 NFeCacertsAll ./*.cer

keypair() { keytool -genkeypair -keyalg RSA -keysize 2048 -storetype pkcs12 "$@" 2>/dev/null; }
keypair -alias cliente -dname "CN=Cliente Teste" -validity 3650 -keystore cliente.p12 -storepass cliente123
keypair -alias cliente -dname "CN=Cliente Expirado" -startdate -30d -validity 1 -keystore expirado.p12 -storepass cliente123
keypair -alias standin -dname "CN=stand-in" -validity 3650 -keystore standin.p12 -storepass changeit
keytool -exportcert -alias cliente -keystore cliente.p12 -storepass cliente123 -file cliente.cer 2>/dev/null
keytool -importcert -noprompt -alias cliente -file cliente.cer -storetype pkcs12 -keystore standin-trust.p12 -storepass changeit 2>/dev/null
keytool -exportcert -alias standin -keystore standin.p12 -storepass changeit -file standin.cer 2>/dev/null
keytool -importcert -noprompt -alias standin -file standin.cer -storetype JKS -keystore NFeCacertsAll -storepass changeit 2>/dev/null

# param_N:value, by the tags that readXmlParam maps; "AA==" (a NUL) stands for an empty value
b64() { if [ -n "$1" ]; then printf %s "$1" | base64 -w0; else printf AA==; fi; }
{
  echo '<?xml version="1.0" encoding="UTF-8"?>'
  echo '<ttDadosXMLLoader>'
  for kv in 1:1 2:1 3:"$dir" 4:"$dir" 5:"$dir" 6:localhost 7:erp 8:erp 9:"$dir/cliente.p12" 11:cliente123 \
            12:A1 14:N 15:S 16:127.0.0.1 17:"$port" 18:proxyuser 19:proxypass; do
    echo "  <param_${kv%%:*}>$(b64 "${kv#*:}")</param_${kv%%:*}>"
  done
  echo '</ttDadosXMLLoader>'
} > loader-param.xml

exec java "$stubs/SefazStandIn.java" "$port" "$dir" proxyuser proxypass "${3:-}"
