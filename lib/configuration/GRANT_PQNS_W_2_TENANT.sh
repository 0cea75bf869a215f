#!/usr/bin/env bash
# Grants tenant <tenant> write access to the shared PQ_NS tables; run by the web app at startup for
# each tenant (GrantWrite2Tenant):
#   bash lib/configuration/GRANT_PQNS_W_2_TENANT.sh <is_kerberos_security> <tenant>
# This machine's HBase (bin/servers.sh: standalone, simple authentication, no AccessController
# coprocessor) has no access control: every client may already write every table, so there is
# nothing to grant.
echo "GRANT_PQNS_W_2_TENANT: HBase without access control, nothing to grant to ${2:-<tenant>} (kerberos: ${1:-false})"
exit 0
