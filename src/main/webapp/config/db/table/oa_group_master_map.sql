create table oa_group_master_map
(
id int identity not null,
group_id int null,
user_id int null,
typeid int null,
primary key (id)
)
