#!/usr/bin/env bash
# Stand-in for the management platform (the server that commands the devices over MQTT).
# The platform itself is not rebuilt: this plain script only plays its side of the device's
# protocol, on mosquitto_sub/mosquitto_pub, jq and sha256sum.
#
# It connects to the broker, prints every message a device publishes (apq_ipc_plus/+/up/#), and
# replies on the device's system/down topic (the up topic with "up" turned into "down"):
#   register  -> code 200, the token, the expiry (epoch ms) and the device's productId, deviceId and
#                the secret, signed as SaltedSHA256Util signs: lower-case hex
#                SHA-256("salt" + "productId:deviceId:secret:token:createTime")
#   heartbeat -> code 200 (FacilityHeartbeatStatus.NORMAL) with the token and the expiry when the
#                heartbeat carries this token, else 403 (INVALID_TOKEN: the device then sends
#                register again); unsigned (sign "": the device checks no sign on it)
# With --rpc or --broadcast it publishes one command, as soon as the first device message shows
# the device (so after its "alive" on connect, or its next heartbeat):
#   --rpc METHOD PARAMS_JSON         {"method":..,"params":..,"requestId":..} on the device's
#                                    apq_ipc_plus/service/down/{t}/{c}/{f}/{p}/default
#   --broadcast FUNCTION DATA_JSON   {"functionItem":FUNCTION,..,"data":DATA_JSON} on the tenant's
#                                    apq_ipc_plus/service/down/{tenantId}
#
# Usage: stubs/platform/platform.sh --host 127.0.0.1 --port 1883 --expiry 2027-12-31 --secret SECRET
#            [--token TOKEN] [--rpc METHOD PARAMS_JSON | --broadcast FUNCTION DATA_JSON]
# --secret is the device's secret key (the secretKey of its registration row); --expiry is any date
# `date -d` reads; --token defaults to a random UUID.
set -u

usage() { sed -n '/^# Usage:/,/^# `date/p' "$0" | sed 's/^# \{0,1\}//' >&2; exit 2; }

host=127.0.0.1 port=1883 expiry= secret= token= rpc_method= rpc_params= bc_function= bc_data=
while [ $# -gt 0 ]; do
    case "$1" in
        --host) host=$2; shift 2 ;;
        --port) port=$2; shift 2 ;;
        --expiry) expiry=$2; shift 2 ;;
        --secret) secret=$2; shift 2 ;;
        --token) token=$2; shift 2 ;;
        --rpc) rpc_method=$2; rpc_params=$3; shift 3 ;;
        --broadcast) bc_function=$2; bc_data=$3; shift 3 ;;
        *) usage ;;
    esac
done
[ -n "$expiry" ] && [ -n "$secret" ] || usage
[ -n "$rpc_method" ] && [ -n "$bc_function" ] && usage
expiry_ms=$(date -d "$expiry" +%s%3N) || exit 2
[ -n "$token" ] || token=$(cat /proc/sys/kernel/random/uuid)
for json in ${rpc_params:+"$rpc_params"} ${bc_data:+"$bc_data"}; do
    jq -e . >/dev/null 2>&1 <<<"$json" || { echo "not JSON: $json" >&2; exit 2; }
done
pending=$([ -n "$rpc_method$bc_function" ] && echo 1 || echo 0)

now_ms() { date +%s%3N; }
uuid() { cat /proc/sys/kernel/random/uuid; }
# sign PRODUCT_ID DEVICE_ID SECRET TOKEN TIMESTAMP
sign() { printf 'salt%s:%s:%s:%s:%s' "$@" | sha256sum | cut -d' ' -f1; }
publish() {
    echo "$(date +%T) -> $1 $2"
    mosquitto_pub -h "$host" -p "$port" -t "$1" -m "$2" || echo "$(date +%T) publish to $1 failed" >&2
}

# reply FUNCTION_ITEM DOWN_TOPIC PRODUCT_ID DEVICE_ID CODE
reply() {
    local ts sig=; ts=$(now_ms)
    [ "$1" = register ] && sig=$(sign "$3" "$4" "$secret" "$token" "$ts")
    publish "$2" "$(jq -cn --arg f "$1" --argjson ts "$ts" --arg sign "$sig" \
        --arg id "$(uuid)" --arg token "$token" --argjson exp "$expiry_ms" \
        --arg pid "$3" --arg did "$4" --arg secret "$secret" --argjson code "$5" \
        '{functionItem:$f, subFunctionItem:"", createTime:$ts, sign:$sign, ID:$id,
          data:({code:$code, msg:"success", token:$token, expirationTime:$exp}
                + if $f == "register" then {productId:$pid, deviceId:$did, secret:$secret} else {} end)}')"
}

exec 3< <(exec mosquitto_sub -h "$host" -p "$port" -i "platform-stub-$$" -v -t 'apq_ipc_plus/+/up/#')
sub_pid=$!
trap 'kill "$sub_pid" 2>/dev/null' EXIT
trap 'exit 130' INT TERM
echo "$(date +%T) platform stand-in on $host:$port, token $token, expiry $expiry ($expiry_ms)"

while IFS= read -r line <&3; do
    topic=${line%% *} payload=${line#* }
    echo "$(date +%T) <- $topic $payload"
    # apq_ipc_plus/{kind}/up/{tenant}/{customer}/{facility}/{product}/default
    IFS=/ read -r _ kind _ tenant customer facility product _ <<<"$topic"
    function_item=$(jq -r '.functionItem // empty' 2>/dev/null <<<"$payload")
    if [ "$kind" = system ]; then
        code=200
        [ "$function_item" = heartbeat ] && [ "$(jq -r '.data.token // empty' <<<"$payload")" != "$token" ] && code=403
        case "$function_item" in
            register|heartbeat)
                reply "$function_item" "apq_ipc_plus/system/down/$tenant/$customer/$facility/$product/default" "$product" "$facility" "$code" ;;
        esac
    fi
    if [ "$pending" = 1 ] && [ -n "$product" ]; then
        pending=0
        if [ -n "$rpc_method" ]; then
            publish "apq_ipc_plus/service/down/$tenant/$customer/$facility/$product/default" \
                "$(jq -cn --arg m "$rpc_method" --argjson p "$rpc_params" --arg r "rpc-$(now_ms)" \
                    '{method:$m, params:$p, requestId:$r}')"
        else
            publish "apq_ipc_plus/service/down/$tenant" \
                "$(jq -cn --arg f "$bc_function" --argjson ts "$(now_ms)" --arg id "$(uuid)" --argjson d "$bc_data" \
                    '{functionItem:$f, subFunctionItem:"", createTime:$ts, sign:"", ID:$id, data:$d}')"
        fi
    fi
done
wait "$sub_pid"
