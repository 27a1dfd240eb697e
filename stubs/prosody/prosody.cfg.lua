-- Prosody, the real XMPP server the app chats over: domain chat.example on port 5222, TLS required, with the
-- stand-ins' certificate; paths are under the project's target/ (found from this file's own path).
local root = debug.getinfo(1, "S").source:sub(2):gsub("stubs/prosody/[^/]*$", "")
run_as_root = true
interfaces = { ENV_STANDIN_HOST or "127.0.0.1" }
data_path = root .. "target/prosody"
pidfile = root .. "target/prosody/prosody.pid"
log = { info = root .. "target/prosody/prosody.log" }
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "posix" }
modules_disabled = { "s2s" }
c2s_require_encryption = true
certificates = root .. "target/standin"
VirtualHost "chat.example"
    ssl = { certificate = root .. "target/standin/standin.crt", key = root .. "target/standin/standin.key" }
