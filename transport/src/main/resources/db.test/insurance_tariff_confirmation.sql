-- SPO_MODE seed: the insurer's confirmation of the seeded tariff (id from the JPA sequence).
INSERT INTO insurance_tariff_confirmation (id, tariffs_key, tariffs_transport_msp, tariffs_insurance_type,
                                           insurance_msp, confirmed_date_time, confirmed)
SELECT nextval('hibernate_sequence'), 'tariff-cargo-1', 'TransportMSP', 'cargo',
       'InsuranceMSP', '2020-01-01 00:00:00', true
WHERE NOT EXISTS (SELECT 1 FROM insurance_tariff_confirmation
                  WHERE tariffs_key = 'tariff-cargo-1' AND tariffs_transport_msp = 'TransportMSP'
                    AND tariffs_insurance_type = 'cargo' AND insurance_msp = 'InsuranceMSP');
