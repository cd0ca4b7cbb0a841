-- SPO_MODE seed (JoinToControlChannel): this transport node and its insurance partner.
INSERT INTO organization (msp, name, role, full_name, channel_name, block_number)
VALUES ('TransportMSP', 'transport', 'TRANSPORT', 'Transport company', 'control-channel', 0),
       ('InsuranceMSP', 'insurance', 'INSURANCE', 'Insurance company', 'control-channel', 0)
ON CONFLICT (msp) DO NOTHING;
