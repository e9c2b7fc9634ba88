create table oa_schedule_coadjutant
(
id int identity not null,
guid varchar(50) null,
user_id int null,
work_ varchar(1000) null,
primary key (id)
)
